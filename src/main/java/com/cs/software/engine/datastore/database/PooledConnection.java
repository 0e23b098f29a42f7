/*
 * Wraps one ConnectionPool behind the javax.sql.PooledConnection interface for a single named
 * database. The constructor only stores the DBAccess and database name; open or setConnectionPool
 * must then supply the pool. getConnection, getConnectionQueue, getPooledServiceData and close all
 * delegate to that pool. open reports failure as a return code of 1 and logs a warning, while
 * getConnection logs and then rethrows.
 */
package com.cs.software.engine.datastore.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PooledConnection implements javax.sql.PooledConnection
{
    private       static Logger          cat                 = LoggerFactory.getLogger (PooledConnection.class.getName ());
    private final static int             DEF_ERROR_CODE      = -2838;

    private              DBAccess        dbAccess            = null;
    private              ConnectionPool  poolConn            = null;
    private              String          databaseName        = null;
    
    public PooledConnection(DBAccess aDBAccess, String aDatabaseName)    
    {
        super();						
        // Holds its own String copy of the name, used only in log messages; a null name throws
        // NullPointerException here.
        databaseName = new String(aDatabaseName);
        dbAccess = aDBAccess;
        synchronized (PooledConnection.class)
        {
        }
    }    
    
    public ConnectionQueue getConnectionQueue()
    {
        return poolConn.getConnectionQueue();
    }
    
    /**
     * Replaces any pool that open built, so later calls go to the supplied pool instead.
     */
    public void setConnectionPool(ConnectionPool aPool)
    {
        poolConn = aPool;
    }
    
	//----------------------------------------------------------
	// Given connection information, connect with given string arguments, 
	// and create the ConnectionPool for thread management
	// -------------------------------------------------------------------
	// aDBUrl		- URL to connect to, which includes the hostname
	// 					and port of the server
	// aPoolName 	- Name of this connection pool
	// aLogin		- username for database connectivity
	// aPassword	- password to used for database connectivity
	// aMinPool		- minimal pool size
	// aMaxPool		- maximum pool size
	// aReadOnly	- flag to set the connection to readonly
	// ---------------------------------------------------------------------
	public int open(String aDBUrl, String aPoolName, String aLogin, String aPassword, 
				int aMinPool, int aMaxPool, boolean aReadOnly)
	{	
		// A null URL is rejected before any pool is built, returning the same 1 as a failed
		// connect, so callers cannot tell the two apart.
		if (aDBUrl == null)
		{
			cat.warn ("Invalid connection URL for database: " + databaseName);
    		return 1;
		}
		
  		try
  		{			
  			// The pool is assigned only if its constructor returns; if it throws, the earlier
  			// pool, or null, stays in place.
  			poolConn = new ConnectionPool(dbAccess, aPoolName, aDBUrl, aLogin, aPassword, aMinPool, aMaxPool, aReadOnly);
    		return 0;
  		}
  		catch (SQLException se)
  		{
			cat.warn ("SQL Exception opening connection for database: " + databaseName + " - " + se.getMessage());
	   		return 1;
  		}
	}
   
    /**
     * Needs open or setConnectionPool first, since it calls through poolConn without a null check.
     */
    public void close()
	throws java.sql.SQLException
	{
		poolConn.closeConnections();
	}
	
	public java.sql.Connection getConnection()
	throws java.sql.SQLException
	{
		// Unlike close, this checks for a missing pool and throws an SQLException rather than
		// failing on null.
		if (poolConn == null)
		{
        	throw new SQLException ("Connection pool not created");
		}			
		
		try
		{
			return poolConn.getConnection();
		}
		catch (SQLException e)
		{
			// The failure is logged with the database name and then rethrown unchanged to the
			// caller.
			cat.warn ("SQL Exception getting connection for database: " + databaseName + " - " + e.getMessage());
			throw e;
		}
	}   
    
    public void addConnectionEventListener(ConnectionEventListener listener)
    {
    	
    }
    
    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
    	
    }
    
    public List<Object> getPooledServiceData()
    {
        return poolConn.getPooledServiceData();
    }
    
    /**
     * Returns the fixed DEF_ERROR_CODE constant and nothing else.
     */
    public int getDefError()
    {
    	return DEF_ERROR_CODE;
    }        

	public void addStatementEventListener(StatementEventListener listener) {
		
		
	}
	
	public void removeStatementEventListener(StatementEventListener listener) {
		
		
	}

}
