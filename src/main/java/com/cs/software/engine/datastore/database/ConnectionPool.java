package com.cs.software.engine.datastore.database;

import com.cs.software.engine.FrameworkBase;
import com.cs.software.engine.JVMService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a ConnectionQueue with reaping, validation and service registration; connections move
 * between the queue's idle list and its in-use map.
 */
public class ConnectionPool extends FrameworkBase
{

   static Logger cat = LoggerFactory.getLogger(ConnectionPool.class.getName());

   /**
	 * Serialization ID
	 */
   private static final long serialVersionUID = 1L;
   /**
    * Idle limit in milliseconds used by reapConnections: 1000 * 60 = 60000, so a connection unused
    * for over a minute can be closed.
    */
   private static final int inactive = 1000 * 60; // 1 minute

   private ConnectionQueue conQueue;
   private DBPoolData poolData;

   private transient ConnectionPoolReaper reaper;
   private String poolName;

   /**
    * Builds a pool over an existing queue; this form leaves poolName null, starts no reaper and
    * does not register.
    */
   public ConnectionPool(String aPoolName, ConnectionQueue aQueue)
   {
      jvmService = JVMService.getInstance();
      String name = "JDBC Pool";
      poolData = new DBPoolData(name, "MemoryQueue", name + "." + aPoolName,
                                 jvmService.getJvmId());
      serviceData = poolData;

      conQueue = aQueue;
      poolData.setMinCon(conQueue.getMinPoolSize());
      poolData.setMaxCon(conQueue.getMaxPoolSize());
   }

   /**
    * Constructs a Connection Pool
    */
   public ConnectionPool(DBAccess aDBAccess, String aPoolName, String anUrl, String anUser, String aPassword,
            int aMinPool, int aMaxPool, boolean aReadOnly) throws SQLException
   {
      jvmService = JVMService.getInstance();
      String name = "JDBC Pool";
      poolData = new DBPoolData(name, "MemoryQueue", name + "." + aPoolName,
                                 jvmService.getJvmId());
      serviceData = poolData;
      poolData.setMinCon(aMinPool);
      poolData.setMaxCon(aMaxPool);

      // The name is copied, so a null aPoolName throws NullPointerException here.
      poolName = new String(aPoolName);
      conQueue = new ConnectionQueue(aDBAccess, poolName, anUrl, anUser, aPassword, aMinPool, aMaxPool, aReadOnly);

      // The reaper is started before register(), so it may reap before registration completes.
      reaper = new ConnectionPoolReaper(this);
      reaper.start();
      register();
   }

   /**
    * Returns the name.
    * 
    * @return String
    */
   public String getPoolName()
   {
      return poolName;
   }

   /**
    * Will return the Connection Queue
    * 
    * @return ConnectionQueue
    */
   public ConnectionQueue getConnectionQueue()
   {
      return conQueue;
   }

   /**
    * Set the Connection Queue
    * 
    * @param aConnectionQueue
    */
   public void setConnectionQueue(ConnectionQueue aConnectionQueue)
   {
      conQueue = aConnectionQueue;
   }

   /**
    * Returns the user index; always empty for a pool.
    * 
    * @return an empty string
    */

   public String getUserIdx()
   {
      return "";
   }

   /**
    * Visits at most the idle count taken on entry, so connections returned during the pass are not
    * looped over forever.
    */
   public void reapConnections()
   {
      JDCConnection conn = null;
      // With the one-minute limit, a connection last used at time T counts as stale once the clock
      // passes T + 60000.
      long stale = System.currentTimeMillis() - inactive;
      int size = conQueue.size();

      for (int i = 0; i < size; i++)
      {
         // Taking the connection moves it to the in-use map; each branch below either returns it
         // to the idle list or removes it.
         conn = conQueue.getConnectionNoWait();
         if (conn == null)
         {
            return;
         }
         // Close the connector if it is unused > inactive period
         if ((stale > conn.getLastUse()) && ((conQueue.size() + 1) > poolData.getMinCon()))
         {
            removeConnection(conn);
         }
         else if (conn.validate())
         {
            returnConnection(conn);
         }
         else
         {
            removeConnection(conn);
         }
      }
   }

   /**
    * Stops the reaper before closing the queue so a reap pass does not reach a queue whose lists
    * are set to null.
    */
   public void closeConnections()
   {
      if (reaper != null)
      {
         reaper.close();
      }

      if (conQueue != null)
      {
         conQueue.close();
      }

      try
      {
         // A one-second pause before deRegister; an interrupt cuts it short and is ignored.
         Thread.sleep(1000);
      }
      catch (InterruptedException ie)
      {
      }
      deRegister();
   }

   public void removeConnection(JDCConnection conn)
   {
      try
      {

         /**
          * tell the Connection Queue that it is removing a connection.
          */

         conQueue.removeConnection(conn);

         conn.closeConnection();

         conn = null;

      }
      catch (SQLException ex)
      {
         cat.warn("DBCONN - Closing Connection: " + ex.getMessage());
      }
      finally
      {
         // Runs even when closing fails, so threads waiting in ConnectionQueue.getConnection can
         // check again.
         conQueue.wakeUp();
      }
   }

   /**
    * Returns the connection
    * 
    * @return a JDCConnection
    * @throws SQLException
    */
   public JDCConnection getConnection() throws SQLException
   {

      /**
       * first got to the Connection Queue and get anything waiting there
       */
      JDCConnection conn = null;
      JDCConnection dropped;

      /**
       * Not conn && cons > 0, then get one from queue Still not conn, create new one and return it Call getConnection
       * on the new Connection (Establish JDBC Connection)
       */

      while ((conn == null) && (conQueue.size() > 0))
      {
         conn = conQueue.getConnectionNoWait();
         if ((conn != null) && (conn.isClosed()))
         {
            dropped = conn;
            conn = null;
            removeConnection(dropped);
            continue;
         }
         else if (conn == null)
         {
            continue;
         }

         if (conn.validate())
         {
            break;
         }
         // A connection that fails validation is dropped, closed or not.
         dropped = conn;
         conn = null;
         removeConnection(dropped);
      }

      // createConnection returns null once the pool is past its maximum; only then does this block
      // on the queue.
      while (conn == null)
      {
         conn = conQueue.createConnection();
         if (conn != null)
         {
            // The new connection is marked in use so it is counted in getPoolSize.
            conQueue.addConnectionInUse(conn);
            continue;
         }

         conn = conQueue.getConnection();
         if ((conn != null) && (conn.isClosed()))
         {
            removeConnection(conn);
            conn = null;
            continue;
         }
         else if (conn == null)
         {
            continue;
         }

         if (conn.validate())
         {
            break;
         }

         removeConnection(conn);
         conn = null;
      }

      // Runs after a connection is chosen, whichever path gave it.
      conn.getConnection();

      return conn;
   }

   public int getPoolSize()
   {
      return conQueue.getPoolSize();
   }

   /**
    * Sets the connection to the queue
    * 
    * @param conn
    */
   public void returnConnection(JDCConnection conn)
   {
      conQueue.addConnection(conn);
   }

   public List<Object> getPooledServiceData()
   {
      // Refreshes the total (idle plus in use) before the stats are handed out.
      poolData.setTotalCon(conQueue.getPoolSize());
      List<Object> list = new ArrayList<Object>();
      list.add(getServiceData());
      return list;
   }

}
