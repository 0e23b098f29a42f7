package com.cs.software.engine.datastore.database;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * Chooses between a primary and a secondary DatabaseMgrBase, preferring the primary whenever it is
 * active.
 */
public class ConnectionPoolDataSource implements javax.sql.ConnectionPoolDataSource
{
   /**
    * Fixed value returned by getDefError.
    */
   private static final int DEF_ERROR_CODE = -2838;
   private String sourceName;
   private DatabaseMgrBase primaryMgr;
   private DatabaseMgrBase secondaryMgr;
   private int loginTimeout;
   private PrintWriter printWriter;

   /**
    * Constructs a JDBC Data Source
    * 
    * @param aSourceName
    *            String
    * 
    */

   public ConnectionPoolDataSource(String aSourceName)
   {
      // The name is copied, so a null aSourceName throws NullPointerException.
      sourceName = new String(aSourceName);
      loginTimeout = 0;
      printWriter = null;
      primaryMgr = null;
      secondaryMgr = null;
   } // constructor

   /**
    * Gets the name of this DataSource.
    * 
    * @return String
    */

   public String getSourceName()
   {
      return sourceName;
   } // getSourceName

   /**
    * This method adds a primary DatabaseMgrBase to the DataSources as the primary access point.
    * 
    * @param aDBMgr
    */
   public void addPrimary(DatabaseMgrBase aDBMgr)
   {
      primaryMgr = aDBMgr;
   }

   /**
    * This method adds a secondary DatabaseMgrBase to the DataSources as the secondary access point.
    * 
    * @param aDBMgr
    */
   public void addSecondary(DatabaseMgrBase aDBMgr)
   {
      secondaryMgr = aDBMgr;
   }

   /**
    * Returns the primary if active, else the secondary if active, else null; callers must handle
    * null.
    */
   public DatabaseMgrBase getDatabaseMgr()
   {
      if (primaryMgr != null)
      {
         if (primaryMgr.isActive())
            return primaryMgr;
      }

      if (secondaryMgr != null)
      {
         if (secondaryMgr.isActive())
            return secondaryMgr;
      }

      return null;
   }

   /**
    * Checks the Primary and Secondary managers but creates no connection; always returns 0.
    * 
    * @param aPool
    * @param aLogin
    * @param aPassword
    * @param aMinPool
    * @param aMaxPool
    * @param aReadOnly
    * @return int
    */
   public int createConnection(String aPool, String aLogin, String aPassword, int aMinPool, int aMaxPool,
            boolean aReadOnly)
   {
      if (primaryMgr != null)
      {
         if (primaryMgr.isActive())
         {
         }
      }

      if (secondaryMgr != null)
      {
         if (secondaryMgr.isActive())
         {
         }
      }

      return 0;
   }

   /**
    * Gets a pooled connection from the first active manager.
    * 
    * @return PooledConnection
    */

   public javax.sql.PooledConnection getPooledConnection() throws SQLException
   {

      if (primaryMgr != null)
      {
         if (primaryMgr.isActive())
            return primaryMgr.getPooledConnection();
      }

      if (secondaryMgr != null)
      {
         if (secondaryMgr.isActive())
            return secondaryMgr.getPooledConnection();
      }

      throw new SQLException("Connection not initalized");
   }

   /**
    * Ignores the given credentials and always throws SQLException.
    */
   public javax.sql.PooledConnection getPooledConnection(String anUser, String aPass) throws SQLException
   {
      if (primaryMgr != null)
      {
      }

      if (secondaryMgr != null)
      {
      }

      throw new SQLException("Connection not initalized");
   }

   public PrintWriter getLogWriter() throws SQLException
   {
      return printWriter;
   }

   public int getLoginTimeout() throws SQLException
   {
      return loginTimeout;
   }

   public void setLogWriter(PrintWriter aPrintWriter) throws SQLException
   {
      printWriter = aPrintWriter;
   }

   public void setLoginTimeout(int aLoginTimeout) throws SQLException
   {
      loginTimeout = aLoginTimeout;
   }

   /**
    * Always throws, since no java.util.logging parent logger is offered.
    */
   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      throw new SQLFeatureNotSupportedException("Not Implemented");
   }

   public int getDefError()
   {
      return DEF_ERROR_CODE;
   }

}
