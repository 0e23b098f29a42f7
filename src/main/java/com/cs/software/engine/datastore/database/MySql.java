/*
 * Supplies the MySQL-specific parts of DBAccess. Loading the class registers a pooling driver, and
 * each constructor call loads the MySQL JDBC driver class. getURL builds the connection address,
 * optionally adding SSL options read from environment variables. getConnection opens a raw
 * connection through DriverManager. DataSource.getDBAccess calls cloneDBAccess, so each caller
 * receives its own instance carrying the same database name.
 */
package com.cs.software.engine.datastore.database;

import com.cs.software.engine.datastore.DBAccessIntf;
import com.cs.software.engine.util.EnvironmentVariables;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>MySQL</code> Database Access
 */
public class MySql extends DBAccess 
{
	private static Logger cat = LoggerFactory.getLogger( MySql.class.getName() );

	private static final int DEF_ERROR_CODE = -9889;
	private static final String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	private static final String VENDOR_STR = "MySql";
	private static final String VERSION = "1";

	/**
	 * Runs once, when the class is first loaded, registering a JDCConnectionDriver under the
	 * "jdbc:pool:mysql" prefix. A failure is only logged, so the class still loads without that
	 * driver.
	 */
	static
	{
		cat.info("Using MySql Driver = "
			+ MYSQL_DRIVER + " for Version = " + VERSION);
		try
		{ new JDCConnectionDriver( MYSQL_DRIVER, "jdbc:pool:mysql", "none", "none"); }
		catch( Exception e )
		{ cat.error("Database Driver not loaded Exception: " + e.getMessage()); }
	}

	public MySql()
	{
		super( VENDOR_STR );
		// Loading the driver class lets DriverManager.getConnection resolve "jdbc:mysql:" URLs. A
		// failure is only logged, and the object is still constructed.
		try
		{ Class.forName( MYSQL_DRIVER ); }
		catch( Exception e )
		{ cat.error("Cannot load SQL driver, library sqljdbc.jar must "
												+ "not be found in classpath" ); }
	}

	/**
	 * getConnection(String aDBUrl, String aLogin, String aPassword)
	 * @param aDBUrl
	 * @param aLogin
	 * @param aPassword
	 * @return {@link Connection}
	 * @throws SQLException
	 */
	public Connection getConnection(String aDBUrl, String aLogin, String aPassword)
		throws SQLException
	{
		return DriverManager.getConnection(aDBUrl, aLogin, aPassword);
	}

	/**
	* cloneDBAccess() - clones a DBAccess
	* @return DBAccessIntf
	*/
	public DBAccessIntf cloneDBAccess()
	{
		// A new instance is built rather than sharing this one. Only databaseName is carried over.
		DBAccessIntf db = new MySql();
		db.setDatabaseName( databaseName );
		return db;
	}

	/**
	* isSQLRetryError()
	* Returns true if exception code is a retry
	* and false if not
	*/
	public boolean isSQLRetryError( int anErrorCode )
	{
		// Only error code 1205 is treated as retryable. Every other code, including 0, returns
		// false.
		switch( anErrorCode )
		{
			case 1205: return true;
		}
		return false;
	}

	/**
	 * getURL(String anAddr, String aPort)
	 * @return String
	 */
	public String getURL( String anAddr, String aPort )
	{
		// A port of "CURL", in any letter case, means anAddr already holds a full URL. It is
		// returned unchanged, without the database name or SSL options.
		if( aPort.equalsIgnoreCase("CURL") ) // used for custom url
		{
			cat.info("Using MySql Version "+ VERSION +" CUSTOM URL = " + anAddr);
			return anAddr;
		}
		
		boolean  isDBEncryptionEnabled = false;
		String javaCertStoreLocation=null;
		String  javaCertStorePassword=null;
		String certificateHostNameDN=null;
		try 
		{
			EnvironmentVariables.getEnvVars();
			String dbEncryption = EnvironmentVariables.getEnvVars().getProperty("SSL_ENCRYPTION");
			// SSL is used only when SSL_ENCRYPTION is "Y" or "true", ignoring case. A missing
			// truststore location or password is logged and replaced by an empty string.
			if (dbEncryption != null &&	(dbEncryption.equalsIgnoreCase("Y") || dbEncryption.equalsIgnoreCase("true")))
			{   
				if (cat.isDebugEnabled()) 
				{
					cat.debug(" ssl_trustStore " + EnvironmentVariables.getEnvVars().getProperty("SSL_TRUSTSTORE") );
					cat.debug(" ssl_encryption " + EnvironmentVariables.getEnvVars().getProperty("SSL_ENCRYPTION") );
					cat.debug(" ssl_keyStoreType " + EnvironmentVariables.getEnvVars().getProperty("SSL_KEYSTORETYPE") );
					cat.debug(" ssl_cyphersuite " + EnvironmentVariables.getEnvVars().getProperty("SSL_CYPHERSUITE") );
					cat.debug(" ssl_certhostnamedn " + EnvironmentVariables.getEnvVars().getProperty("SSL_CERTHOSTNAMEDN") );
				}	
				isDBEncryptionEnabled = true;
				javaCertStoreLocation = EnvironmentVariables.getEnvVars().getProperty("SSL_TRUSTSTORE");
				if (javaCertStoreLocation == null ) 
				{
					cat.warn(" ssl_trustStore location is not set ");
					javaCertStoreLocation = "";
				}
				javaCertStorePassword = EnvironmentVariables.getEnvVars().getProperty("SSL_TRUSTSTOREPASSWORD");
				if (javaCertStorePassword == null ) 
				{
					cat.warn(" ssl_trustStorePassword is not set ");
					javaCertStorePassword = "";
				}
				certificateHostNameDN = EnvironmentVariables.getEnvVars().getProperty("SSL_CERTHOSTNAMEDN");
				if(certificateHostNameDN == null)
				{
					cat.warn(" ssl_certhostnamedn is not set ");
				}
			}
			else
			{
				cat.info(" db encryption is disabled using default connection");
			}
		}
		catch (Throwable e) 
		{
			// Any Throwable is only logged. The URL is still built from whatever values had been
			// read by then.
			cat.error(" Exception in reading envi variables");
		}
		
		StringBuffer dbURL =
			new StringBuffer("jdbc:mysql://").append(anAddr).append(":").append(aPort)
							.append("/").append(databaseName);
							// using autoreconnect when db is down
		if (isDBEncryptionEnabled)
		{
			dbURL.append(";encrypt=true; trustServerCertificate=false;")
			.append("trustStore=").append(javaCertStoreLocation).
			append(";trustStorePassword=").append(javaCertStorePassword);
		}
		if(certificateHostNameDN !=null && !certificateHostNameDN.isEmpty())
		{
			dbURL.append(";hostNameInCertificate=").append(certificateHostNameDN);
		}
		else if (!isDBEncryptionEnabled)
		{
			dbURL.append("?autoReconnect=true&useSSL=false");
		}
								
		// trust store password is masked in the log
		cat.info("Using MySql Version "+ VERSION +" URL = " + dbURL.toString()
				.replace(";trustStorePassword=" + javaCertStorePassword, ";trustStorePassword=****"));
		// The returned URL keeps the real truststore password. Only the logged copy is masked.
		return dbURL.toString();
	}

	/**
	 * getIdentityStr()
	 * @return String
	 */
	public String getIdentityStr() 
	{ return "SELECT LAST_INSERT_ID()"; }

	/**
	 * getDefError()
	 * @return int
	 */
	public int getDefError()
	{ return DEF_ERROR_CODE; }
}
