/*
 * Hands out pooled JDBC connections. Idle ones wait in a concurrent queue, and checked-out ones
 * are kept in a map, with count, useCount and poolDBSize tracking idle, in-use and opened
 * connections. The constructor opens the starting set. Callers take a connection with
 * getConnection (which blocks) or getConnectionNoWait, hand it back with addConnection, and drop
 * it with removeConnection. Adding, removing and wakeUp all notify threads waiting on this
 * object's monitor. close shuts every connection and sets the structures to null, so the queue
 * cannot be used afterwards.
 */
package com.cs.software.engine.datastore.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionQueue
{
	static Logger cat = LoggerFactory.getLogger(ConnectionQueue.class.getName());

	private static final int POOL_SIZE_DEFAULT = 10;
	/**
	 * Idle connections ready to hand out; count is kept equal to its size by every method that
	 * adds or removes.
	 */
	private ConcurrentLinkedQueue<JDCConnection> list;
	/**
	 * Checked-out connections, keyed by themselves; useCount mirrors its size.
	 */
	private ConcurrentHashMap<JDCConnection,JDCConnection> mapInUse;
	private String queueName;
	private ArrayList<ConnectionPool> readers;
	private ArrayList<JDCConnection> writers;

	private AtomicInteger count = new AtomicInteger(0);
	private AtomicInteger useCount = new AtomicInteger(0);
	/**
	 * Physical connections opened and not yet removed. createConnection checks it against
	 * poolSizeMax, and getConnection uses it to decide between waiting and opening a new one.
	 */
	private AtomicInteger poolDBSize;

	private DBAccess dbAccess;
	private String poolName;
	private String url;
	private String user;
	private String password;
	private int poolSizeMin;
	private int poolSizeMax;
	private boolean readOnly;
	private boolean connectionDebug = false;


	public ConnectionQueue(DBAccess aDBAccess, String aPoolName, String anUrl, String anUser, String aPassword, 
			int aMinPool, int aMaxPool, boolean aReadOnly) throws SQLException
	{
		queueName = new String(aPoolName);
		poolName = new String(aPoolName);
		url = new String(anUrl);
		user = new String(anUser);
		password = new String(aPassword);
		poolSizeMin = aMinPool;
		poolSizeMax = aMaxPool;
		dbAccess = aDBAccess;
		readOnly = aReadOnly;

		list = new ConcurrentLinkedQueue<JDCConnection>();
		mapInUse = new ConcurrentHashMap<JDCConnection,JDCConnection>();
		readers = new ArrayList<ConnectionPool>();
		writers = new ArrayList<JDCConnection>();

		// Example: aMinPool -1 opens 10 connections at start; aMinPool 3 with aMaxPool 2 opens 3
		// and raises poolSizeMax to 3. poolSizeMin still keeps the raw aMinPool value.
		int poolSizeStart = 0;
		if ( aMinPool >= 0 )
		{
			poolSizeStart = aMinPool;
		}
		else
		{
			poolSizeStart = POOL_SIZE_DEFAULT;
		}

		if ( aMaxPool < poolSizeStart )
		{
			poolSizeMax = poolSizeStart;
		}
		else
		{
			poolSizeMax = aMaxPool;
		}

		readOnly = aReadOnly;

		poolDBSize = new AtomicInteger(0);

		JDCConnection conn;
		/**
		 * Create a MinPool size set of connections
		 */
		for ( int i = 0; i < poolSizeStart; i++ )
		{
			// An SQLException from opening a connection propagates out of the constructor.
			conn = createConnection();
			addConnection(conn);
		}
	}

	public String getQueueName()
	{
		return queueName;
	}

	/**
	 * used by the ConnectionPool when a connection is removed
	 */
	public synchronized void wakeUp()
	{
		// Wakes threads blocked in getConnection so they check the queue and poolDBSize again.
		notifyAll();
	}

	/**
	 * Will add a Connection to the Queue
	 * 
	 * @param aCon Connection is not null
	 */
	public synchronized void addConnection(JDCConnection aCon)
	{
		if (aCon == null)
			return;
		//This check is for debugging
		if (list.contains(aCon)){
			cat.error("The list of available connections already contains this connection! "+aCon);
			return;
		}

		list.add(aCon);
		count.incrementAndGet();

		// If it was in the use list, remove it from there
		JDCConnection removedInUse = mapInUse.remove(aCon);
		if (removedInUse != null)
		{
			useCount.decrementAndGet();
		}

		if ( cat.isDebugEnabled() && connectionDebug)
			cat.debug("DBCONN - Adding connection " + aCon + " to queue: " + count.get () + " In Use: " + useCount.get () + 
					" Thread Name: " + Thread.currentThread ().getName () + " list=" + list.toString());

		// Lets one thread waiting in getConnection pick up the connection just queued.
		notifyAll ();
	}

	public synchronized void addConnectionInUse(JDCConnection aCon)
	{
		if ( aCon == null )
			return;

		// Registers a connection that did not come from getConnection, such as one ConnectionPool
		// opens directly with createConnection.
		mapInUse.put ( aCon, aCon );
		useCount.incrementAndGet();
	}

	public synchronized void removeConnection(JDCConnection aCon)
	{
		if (aCon == null)
		{
			return;
		}

		// The connection may be idle or in use, so both structures are tried. poolDBSize then
		// drops by one, held at no less than 0.
		boolean removedFromList = list.remove(aCon);
		if ( removedFromList )
		{
			count.decrementAndGet();
		}

		JDCConnection removedInUse = mapInUse.remove(aCon);
		if (removedInUse != null)
		{
			useCount.decrementAndGet();
		}

		int size = poolDBSize.decrementAndGet();
		if ( size < 0 )
		{
			poolDBSize.set(0);
		}

		notifyAll ();
	}

	/**
	 * Will get back a Connection from the Queue.
	 * @throws SQLException when the pool holds no connection and a new one cannot be made
	 */
	public synchronized JDCConnection getConnection() throws SQLException
	{

		JDCConnection conn = null;

		while (conn == null)
		{
			if ( cat.isDebugEnabled() && connectionDebug)
				cat.debug("DBCONN - Getting connection from queue: " + count.get () + " In Use: " + useCount.get () + 
						" Thread Name: " + Thread.currentThread ().getName ());

			// getConn only dequeues the connection; marking it in use happens here, under the same
			// lock.
			conn = getConn();

			if (conn != null)
			{
				mapInUse.put ( conn, conn );
				useCount.incrementAndGet();
			}

			try
			{
				if (conn == null)
				{
					// Waits only when connections exist that may come back; with none, it tries to
					// create one and throws when it cannot, so callers are not stuck forever.
					if (poolDBSize.get() > 0 )
					{
						if ( cat.isDebugEnabled() && connectionDebug)
							cat.debug("DBCONN - waiting for connection Thread Name: " + Thread.currentThread ().getName ());

						// wait releases the monitor until add, remove or wakeUp notifies. An
						// interruption is swallowed and the loop tries again.
						wait();
					}
					else
					{
						try
						{
							if ( cat.isDebugEnabled() && connectionDebug)
								cat.debug("DBCONN - Trying to create connection Thread Name: " + Thread.currentThread ().getName ());

							// If this returns null because the pool is above its limit, poolDBSize
							// is positive, so the next pass waits instead.
							conn = createConnection();

							if (conn != null)
							{
								mapInUse.put ( conn, conn );
								useCount.incrementAndGet();
							}
						}
						catch (SQLException se)
						{
							cat.warn("Failed to create connection: " + se);
							throw se;
						}
					}
				}
			}
			catch (InterruptedException ie)
			{
			}
		}

		return (conn);
	}

	private JDCConnection getConn()
	{

		try
		{
			if (count.get() > 0)
			{
				// Removing from an empty queue throws NoSuchElementException, which is turned into
				// a null return.
				JDCConnection conn = list.remove();
				if ( conn != null )
				{
					count.decrementAndGet();
				}
				return conn;
			}
			else
			{
				return null;
			}
		}
		catch (NoSuchElementException ne)
		{
			return null;
		}

	}

	public String getPoolName()
	{
		return poolName;
	}

	public int getMinPoolSize()
	{
		return poolSizeMin;
	}

	public int getMaxPoolSize()
	{
		return poolSizeMax;
	}

	/**
	 * Not synchronized: the limit check and the poolDBSize increment can interleave across
	 * threads.
	 */
	public JDCConnection createConnection() throws SQLException
	{
		JDCConnection conn = null;

		// The check is strict. With poolSizeMax 5 and poolDBSize 5, another connection is still
		// opened, and null comes back only once poolDBSize reaches 6.
		if (poolDBSize.get() > poolSizeMax)
		{
			return conn;
		}

		try
		{
			if ( cat.isDebugEnabled() && connectionDebug)
				cat.debug("DBCONN - ConnectionPool: in Creating connection: Pool Size " + poolDBSize.get() + " " + url + " " + user);

			Connection jdbcConn = null;

			if (dbAccess != null)
				jdbcConn = dbAccess.getConnection(url, user, password);
			else
				jdbcConn = DriverManager.getConnection(url, user, password);

			// Read-only mode is set on the raw JDBC connection before it is wrapped.
			jdbcConn.setReadOnly(readOnly);
			conn = new JDCConnection(jdbcConn, this);

			// Counted only after the connection opened, so a failed attempt does not use up
			// capacity.
			poolDBSize.incrementAndGet();
		}
		catch (SQLException e)
		{
			if (!cat.isDebugEnabled())
				cat.warn("DBCONN - Creating Connection: " + e.getMessage());
			else
				cat.warn("DBCONN - Creating Connection: ", e);

			throw e;
		}

		if ( cat.isDebugEnabled() && connectionDebug)
			cat.debug("DBCONN - ConnectionPool: out Creating connection: Pool Size " + poolDBSize.get() + " " + url + " " + user);

		return conn;
	}

	public synchronized JDCConnection getConnectionNoWait()
	{
		try
		{
			// Same as getConn, except the connection is recorded as in use, because callers here
			// never go through getConnection.
			if (count.get() > 0)
			{
				JDCConnection conn = list.remove();
				if ( conn != null )
				{
					count.decrementAndGet();
					mapInUse.put ( conn, conn );
					useCount.incrementAndGet();
				}
				return conn;
			}
			else
			{
				return null;
			}
		}
		catch (NoSuchElementException ne)
		{
			return null;
		}
	}

	public int size()
	{
		return count.get();
	}

	/**
	 * Sum of the idle and in-use connections this queue tracks, which can differ from poolDBSize.
	 */
	public int getPoolSize()
	{
		return count.get() + useCount.get();
	}

	/**
	 * Not synchronized. Close errors are ignored so that every connection gets a close attempt.
	 */
	public void close()
	{

		JDCConnection conn;

		if (list != null)
		{
			while (!list.isEmpty())
			{
				conn = list.remove();
				if ( conn != null )
				{
					count.decrementAndGet();
					try
					{
						conn.closeConnection();
					}
					catch (SQLException se)
					{
					}
				}
			}
			list.clear();
		}

		if (mapInUse != null)
		{
			Iterator<JDCConnection> it = mapInUse.keySet().iterator();

			while (it.hasNext())
			{
				conn = it.next();
				if ( conn != null )
				{
					useCount.decrementAndGet();
					try
					{
						conn.closeConnection();
					}
					catch (SQLException se)
					{
					}
				}
			}
			mapInUse.clear();
		}

		list = null;
		count = null;
		mapInUse = null;
		useCount = null;
	}

	public synchronized void addReader(ConnectionPool aReader)
	{
		readers.add(aReader);
	}

	public synchronized void removeReader(ConnectionPool aReader)
	{
		readers.remove(aReader);
	}

	public synchronized void addWriter(JDCConnection aWriter)
	{
		writers.add(aWriter);
	}

	public synchronized void removeWriter(JDCConnection aWriter)
	{
		writers.remove(aWriter);
	}
}
