package com.cs.software.engine.datastore.database;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* <code>Data Source Manager</code> used to get Data Sources (aka Handlers)
* Currently can be used by:
* <ul>
*	<li>Database Class</li>
* </ul>
*/
public class DataSourceMgr
{
	private static Logger cat = LoggerFactory.getLogger( DataSourceMgr.class.getName() );

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static DataSourceMgr dataSourceMgr = null;
	private Hashtable<String,DataSource> dataSources;
	private Hashtable<String,ConnectionPoolDataSource> pooledDataSources;
	private Hashtable<String,PooledConnection> pooledCon;
	private Hashtable<String,ConnectionQueue> conQueues;

	/**
	*  DataSourceMgr
	*/
	private DataSourceMgr()
	{
		dataSources = new Hashtable<String,DataSource>(10,0.75F);
		pooledDataSources = new Hashtable<String,ConnectionPoolDataSource>(10,0.75F);
		pooledCon = new Hashtable<String,PooledConnection>(10,0.75F);
		conQueues = new Hashtable<String,ConnectionQueue>(10,0.75F);
	}

	/**
	* getInstance returns a static reference to the Data Source Manager.
	*/
	public static DataSourceMgr getInstance()
	{
		// The unsynchronised check skips the lock once the instance exists. The second check
		// inside the lock stops two threads that both saw null from each creating one.
		if( dataSourceMgr == null )
		{
			synchronized(DataSourceMgr.class)
			{
				if(dataSourceMgr==null) dataSourceMgr = new DataSourceMgr();
			}
		}
		return dataSourceMgr;
	}

	/**
	* setDataSource(..) - used to a Data Source
	*/
	public void setDataSource( String aDataSourceName, DataSource aDataSource )
	{ dataSources.put( aDataSourceName, aDataSource ); }

	@SuppressWarnings("resource")
	/**
	 * getDataSource(..) - returns a new Data Source copied from the named one,
	 * sharing its connection queue
	 */
	public DataSource getDataSource(String aDataSourceName)
		throws Exception
	{
		// A null name is logged and yields null, while an unknown name throws. Callers must handle
		// both.
		if( aDataSourceName == null)
		{
			cat.error("getDataSource: aDataSourceName is null");
			return null;
		}
		DataSource registered = dataSources.get( aDataSourceName );
		if( registered == null )
		{ throw new Exception("Data Source "+aDataSourceName+" not defined!"); }

		// Each call returns a new DataSource built from the registered one. It has its own pools
		// but a ConnectionPool over the queue registered under the same name, so all copies draw
		// from one set of connections.
		DataSource ds = new DataSource( aDataSourceName );
		ds.setDBAccess( registered.getDBAccess() );
		ds.copyDatabaseParams( registered );
		PooledConnection pc = ds.getPooledConnection();
		// If no queue was registered for this name (its pool did not open), no pool is set, and
		// getConnection reports that the pool was not created.
		ConnectionQueue queue = conQueues.get( aDataSourceName );
		if( queue != null )
		{ pc.setConnectionPool( new ConnectionPool( aDataSourceName, queue ) ); }
		return ds;
	}

	public DataSource getPrimaryDataSource(String aDataSourceName)
	{
		if( aDataSourceName == null)
		{
			cat.error("getDataSource: aDataSourceName is null");
			return null;
		}
		return dataSources.get( aDataSourceName );
	}

	/**
	*  setPooledDataSource(..) - used to a Pooled Data Source
	*/
	public void setPooledDataSource( String aDataSourceName, 
									ConnectionPoolDataSource aDataSource )
	{ pooledDataSources.put( aDataSourceName, aDataSource ); }

	/**
	*  getPooledDataSource(..) - used to Gets a Pooled Data Source
	* @return ConnectionPoolDataSource obj
	*/
	public ConnectionPoolDataSource getPooledDataSource(String aDataSourceName)
	{ return pooledDataSources.get( aDataSourceName ); }

	public void setPooledConnection( String aPoolName, PooledConnection aPooled )
	{ pooledCon.put( aPoolName, aPooled ); }

	public PooledConnection getPooledConnection(String aPoolName)
	{ return pooledCon.get( aPoolName ); }

	public void setConnectionQueue( String aPoolName, ConnectionQueue aQueue )
	{ conQueues.put( aPoolName, aQueue ); }

	public ConnectionQueue getConnectionQueue( String aPoolName )
	{ return conQueues.get( aPoolName ); }

	/**
	 * Gathers the primary pool data of every registered source into one flat list. Null entries
	 * are skipped.
	 */
	public List<Object> getServiceData()
	{
		List<Object> list = new ArrayList<Object>();
		Enumeration<DataSource> elements = dataSources.elements();
		while( elements.hasMoreElements() )
		{
			DataSource ds = elements.nextElement();
			if( ds != null )
			{
				list.addAll( ds.getPooledServiceData() );
			}
		}
		return list;
	}

	/**
	*  shutdown() - shutdowns all Data Sources
	*/
	public void shutdown()
	{
		// Only the registered template sources are shut down. Copies handed out by getDataSource
		// share their queue but are not visited here.
		Enumeration<DataSource> elements = dataSources.elements();
		while( elements.hasMoreElements() )
		{
			DataSource ds = elements.nextElement();
			ds.shutdown();
		}
	}

}
