package com.cs.software.engine.datastore.database;

/**
 * <code>ConnectionPoolReaper</code> A daemon thread that has its pool reap idle and broken
 * connections every half minute until it is closed.
 */
public class ConnectionPoolReaper extends Thread
{
	private static final long DELAY = 30000;

	private ConnectionPool pool;
	private volatile boolean running;

	public ConnectionPoolReaper( ConnectionPool aPool )
	{
		super( "ConnectionPoolReaper." + aPool.getPoolName() );
		pool = aPool;
		running = true;
		// A daemon thread does not keep the JVM alive.
		setDaemon( true );
	}

	public void run()
	{
		while( running )
		{
			try
			{ sleep( DELAY ); }
			catch( InterruptedException ie )
			{ }
			if( running )
			{ pool.reapConnections(); }
		}
	}

	public void close()
	{
		running = false;
		interrupt();
	}
}
