package com.cs.software.engine.datastore.database;

import com.cs.software.engine.datastore.DataSourceIntf;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* <code>Data Source</code>
* used to return Database Connection
*/
public class DataSource implements DataSourceIntf
{
	private static Logger cat = LoggerFactory.getLogger( DataSource.class.getName() );

	private String sourceName;
	private int loginTimeout;
	private PrintWriter printWriter;
	private String databaseName;
	private String databaseTypeClass;
	private String userId;
	private String password;
	private String ipAddress;
	private String portNumber;
	private String ipAddressBak;
	private String portNumberBak;
	private DBAccess dbAccess;
	private PooledConnection poolCon;
	private PooledConnection poolConBak; // used when we have two servers
	private boolean isActive;
	private boolean isActiveBak;

	public DataSource(String aSourceName)
	{
		sourceName = new String( aSourceName );
		loginTimeout = 0;
		printWriter = null;
		dbAccess = null;
		databaseName = null;
		databaseTypeClass = null;
		userId = new String("");
		password = new String("");
		ipAddress = null;
		portNumber = null;
		ipAddressBak = null;
		portNumberBak = null;
		poolCon = null;
		poolConBak = null;
		isActive = false;
		isActiveBak = false;
	}

	public void setDataSource(String aDatabaseTypeClass, String aDatabaseName, 
														String anIPAddr, String aPortNumber)
	{
		// Fields are set before createDBAccess because it reads databaseTypeClass and databaseName
		// from the fields, not from its argument.
		databaseName = new String( aDatabaseName );
		databaseTypeClass = new String( aDatabaseTypeClass );
		ipAddress = new String( anIPAddr );
		portNumber = new String( aPortNumber );
		// Nothing is created if dbAccess already exists, so a later call keeps the first driver
		// type. If creation fails, dbAccess stays null.
		createDBAccess( aDatabaseTypeClass );
		poolCon = new PooledConnection( dbAccess, aDatabaseName );
	}

	public void setPooledConnection( PooledConnection aPooled )
	{ poolCon = aPooled; }

	public PooledConnection getPooledConnection()
	{ return poolCon; }

	public void setPooledConnectionBak( PooledConnection aPooled )
	{ poolConBak = aPooled; }

	public void setDataSource(String aDatabaseTypeClass, String aDatabaseName)
	{
		databaseName = new String( aDatabaseName );
		databaseTypeClass = new String( aDatabaseTypeClass );
	}

	public void setDataSource(String aDatabaseTypeClass, String aDatabaseName,
						String anIPAddr, String aPortNumber,
						String anIPAddrBak, String aPortNumberBak)
	{
	
		databaseName = new String( aDatabaseName );
		databaseTypeClass = new String( aDatabaseTypeClass );
		ipAddress = new String( anIPAddr );
		portNumber = new String( aPortNumber );
		ipAddressBak = new String( anIPAddrBak );
		portNumberBak = new String( aPortNumberBak );
		createDBAccess( aDatabaseTypeClass );
		poolCon = new PooledConnection( dbAccess, aDatabaseName );
		// Both pools share the same dbAccess. The backup gets its own address only when
		// createConnectionPool builds its URL from ipAddressBak and portNumberBak.
		poolConBak = new PooledConnection( dbAccess, aDatabaseName );
	}

	public DBAccess getDBAccess()
	{ return (DBAccess) dbAccess.cloneDBAccess(); }

	/**
	 * The caller's instance is kept as is. Both pools are rebuilt and the primary is marked
	 * active, so createConnectionPool will not open the primary again on a source set up this way.
	 */
	public void setDBAccess( DBAccess aDBAccess )
	{
		dbAccess = aDBAccess;
		databaseName = dbAccess.databaseName;
		poolCon = new PooledConnection( dbAccess, databaseName );
		poolConBak = new PooledConnection( dbAccess, databaseName );
		// Only the primary is marked active here. The backup pool exists, but it counts only once
		// isActiveBak is set.
		isActive = true;
	}

	/**
	 * The login and password are stored even when no pool is opened. Each pool opens at most once,
	 * guarded by its active flag.
	 * @return 0, or 1 when the primary pool could not be opened.
	 */
	public int createConnectionPool( String aPool, String aLogin, String aPassword, 
									int aMinPool, int aMaxPool, boolean aReadOnly)
	{
		userId = new String( aLogin );
		password = new String( aPassword );
		int status = 0;
		if( poolCon != null && isActive == false )
		{
			status = poolCon.open( dbAccess.getURL( ipAddress, portNumber ), 
							aPool, userId, password, aMinPool, 
							aMaxPool, aReadOnly );
			// Only an opened primary pool is active, and it and its queue are registered in
			// DataSourceMgr under sourceName. DataSourceMgr.getDataSource later builds per-caller
			// pools on that shared queue. The backup is never registered.
			if( status == 0 )
			{
				isActive = true;
				DataSourceMgr dsm = DataSourceMgr.getInstance();
				dsm.setPooledConnection( sourceName, poolCon );
				dsm.setConnectionQueue( sourceName, poolCon.getConnectionQueue() );
			}
		}
		if( poolConBak != null && isActiveBak == false )
		{
			poolConBak.open( dbAccess.getURL( ipAddressBak, portNumberBak ), 
							aPool, userId, password, aMinPool, 
							aMaxPool, aReadOnly );
			isActiveBak = true;
		}
		return status;
	}

	/**
	 * The primary is tried first. On an SQLException it is marked inactive when an active backup
	 * takes over, so later calls go straight to the backup; without one the exception is rethrown.
	 * The primary is not closed, as its queue may be shared with other Data Sources. If the backup
	 * fails too, it is closed and its exception is rethrown. Null is returned when neither pool is
	 * active.
	 */
	public Connection getConnection()
		throws SQLException
	{
		try
		{
			if( poolCon != null && isActive == true )
			{ return poolCon.getConnection(); }
		}
		catch (SQLException se)
		{
			if( poolConBak == null || isActiveBak == false )
			{ throw se; }
			isActive = false;
			try
			{
				if( poolConBak != null && isActiveBak == true )
				{ return poolConBak.getConnection(); }
			}
			catch( SQLException se2 )
			{
				isActiveBak = false;
				poolConBak.close();
				throw se2;
			}
		}
		// This is reached when the primary is inactive.
		try
		{
			if( poolConBak != null && isActiveBak == true )
			{ return poolConBak.getConnection(); }
		}
		catch( SQLException se3 )
		{
			isActiveBak = false;
			poolConBak.close();
			throw se3;
		}
		return null;
	}

	/**
	 * The user and password arguments are not used. Connections come from the pools with the
	 * credentials given to createConnectionPool.
	 */
	public Connection getConnection( String anUser, String aPass )
		throws SQLException 
	{
		try
		{
			if( poolCon != null && isActive == true )
			{ return poolCon.getConnection(); }
		}
		catch (SQLException se)
		{
			if( poolConBak == null || isActiveBak == false )
			{ throw se; }
			isActive = false;
			try
			{
				if( poolConBak != null && isActiveBak == true )
				{ return poolConBak.getConnection(); }
			}
			catch( SQLException se2 )
			{
				isActiveBak = false;
				poolConBak.close();
				throw se2;
			}
		}
		try
		{
			if( poolConBak != null && isActiveBak == true )
			{ return poolConBak.getConnection(); }
		}
		catch( SQLException se3 )
		{
			isActiveBak = false;
			poolConBak.close();
			throw se3;
		}
		return null;
	}

	/**
	 * Only pools still marked active are closed. A backup already closed after a failed
	 * getConnection, or a primary set aside for the backup, is skipped.
	 */
	public synchronized void shutdown()
	{
		try
		{
			if( poolCon != null && isActive == true )
			{ poolCon.close(); }
		}
		catch( SQLException se )
		{
			cat.warn("Exception Shutting down a Data Source: " + se);
		}
		try
		{
			if( poolConBak != null && isActiveBak == true )
			{ poolConBak.close(); }
		}
		catch( SQLException se1 )
		{
			cat.warn("Exception Shutting down a Backup Data Source: " + se1);
		}
	}

	/*
	* Unsupported methods from interface javax.sql.DataSource
	*
	*/
	public PrintWriter getLogWriter() throws SQLException
	{ return printWriter; }
	public int getLoginTimeout() throws SQLException
	{ return loginTimeout; }
	public void setLogWriter(PrintWriter aPrintWriter) throws SQLException
	{ printWriter = aPrintWriter; }
	public void setLoginTimeout(int aLoginTimeout) throws SQLException
	{ loginTimeout = aLoginTimeout; } 

	/**
	 * Returns -1 and logs when the class cannot be loaded or instantiated. In that case dbAccess
	 * stays null.
	 */
	private int createDBAccess( String aDatabaseTypeClass )
	{
		if( dbAccess == null )
		{
			try
			{
				Class<?> cls = Class.forName( databaseTypeClass );
				dbAccess = (DBAccess) cls.newInstance();
			}
			catch( ClassNotFoundException cnfe )
			{ cat.error( cnfe.getMessage() ); }
			catch( IllegalAccessException iae )
			{ cat.error( iae.getMessage() ); }
			catch( InstantiationException ie )
			{ cat.error( ie.getMessage() ); }
			if( dbAccess == null )
			{
				cat.error("Database Access class not Created");
				return -1;
			}
			dbAccess.setDatabaseName( databaseName );
		}
		return 0;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder( "DataSource [" );
		sb.append( "databaseName=" + databaseName );
		// The password is left out of this text on purpose, since toString output is often logged.
		sb.append( ", userId=" + userId );
		sb.append( ", ipAddress=" + ipAddress );
		sb.append( ", portNumber=" + portNumber + "]" );
		return sb.toString();
	}

	public String getDatabaseClassName(){ return databaseTypeClass; }
	public String getDatabaseName(){ return databaseName; }
	public String getUserId(){ return userId; }
	public String getIpAddress(){ return ipAddress; }
	public String getPortNumber(){ return portNumber; }
	public String getPassword(){ return password; }

	/**
	 * Copies the connection settings but not databaseName or the pools. A null argument leaves
	 * this source unchanged.
	 */
	public void copyDatabaseParams( DataSource aDataSource )
	{
		if( aDataSource == null ) return;
		databaseTypeClass = aDataSource.getDatabaseClassName();
		userId = aDataSource.getUserId();
		password = aDataSource.getPassword();
		ipAddress = aDataSource.getIpAddress();
		portNumber = aDataSource.getPortNumber();
	}

	/**
	 * Assumes poolCon is set. It is null on a source built with the two-argument setDataSource
	 * alone.
	 */
	public List<Object> getPooledServiceData()
	{ return poolCon.getPooledServiceData(); }

	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return null;
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Not Implemented");
	}
}
