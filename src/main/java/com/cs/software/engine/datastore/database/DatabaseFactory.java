package com.cs.software.engine.datastore.database;

/**
 * <code>DatabaseFactory</code> Creates the Data Sources (Database Handlers) of the configuration.
 */
public class DatabaseFactory
{
	/**
	 * @param aPoolName    The name of the Data Source.
	 * @param aDBTypeClass The DBAccess class of the vendor.
	 * @return A Data Source whose pool is not opened yet.
	 */
	public static DataSource createDataSource( String aPoolName, String aDBTypeClass, String aDBName,
												String anIPAddr, String aPortNumber )
	{
		DataSource ds = new DataSource( aPoolName );
		// Records the vendor class and address only; the pool is opened later.
		ds.setDataSource( aDBTypeClass, aDBName, anIPAddr, aPortNumber );
		return ds;
	}
}
