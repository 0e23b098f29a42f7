package com.cs.software.engine.datastore.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

/**
 * <code>JDCConnectionDriver</code> A JDBC driver for the URL prefix it is built with, registered with
 * the DriverManager: the URL {@code <prefix>:<pool name>} gives a connection of that pool in
 * DataSourceMgr, which goes back to the pool when closed.
 */
public class JDCConnectionDriver implements Driver
{
	private String urlPrefix;

	/**
	 * Loads the vendor driver class and registers this driver.
	 * @param aDriver   The vendor JDBC driver class.
	 * @param anUrlPrefix The URL prefix this driver answers, e.g. "jdbc:pool:mysql".
	 * @param aUser     Not used: the pool holds the credentials.
	 * @param aPassword Not used: the pool holds the credentials.
	 */
	public JDCConnectionDriver( String aDriver, String anUrlPrefix, String aUser, String aPassword )
		throws ClassNotFoundException, SQLException
	{
		Class.forName( aDriver );
		// The separator is kept in the prefix, so the text after it is just the pool name: with
		// prefix "jdbc:pool:mysql", the URL "jdbc:pool:mysql:orders" gives "orders".
		urlPrefix = anUrlPrefix + ":";
		// Registration comes last, so DriverManager can only reach this driver once urlPrefix is
		// set.
		DriverManager.registerDriver( this );
	}

	public Connection connect( String anUrl, Properties anInfo ) throws SQLException
	{
		// A foreign URL must give null, not an exception, so that DriverManager goes on to the
		// next registered driver.
		if( !acceptsURL( anUrl ) )
		{ return null; }
		// SQLExceptions pass through as they are; any other failure is wrapped, so callers only
		// ever see SQLException.
		try
		{ return DataSourceMgr.getInstance().getDataSource( anUrl.substring( urlPrefix.length() ) ).getConnection(); }
		catch( SQLException se )
		{ throw se; }
		catch( Exception e )
		{ throw new SQLException( e.getMessage() ); }
	}

	public boolean acceptsURL( String anUrl )
	{ return anUrl != null && anUrl.startsWith( urlPrefix ); }

	public DriverPropertyInfo[] getPropertyInfo( String anUrl, Properties anInfo )
	{ return new DriverPropertyInfo[0]; }

	public int getMajorVersion()
	{ return 1; }

	public int getMinorVersion()
	{ return 0; }

	public boolean jdbcCompliant()
	{ return false; }

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
	{ throw new SQLFeatureNotSupportedException("Not Implemented"); }
}
