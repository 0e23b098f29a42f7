package com.cs.software.engine.datastore.database;

import java.sql.SQLException;

/**
 * <code>DatabaseMgrBase</code> An access point to a database for ConnectionPoolDataSource, which
 * prefers its primary while that is active.
 */
public abstract class DatabaseMgrBase
{
	/**
	 * ConnectionPoolDataSource reads this to decide whether to use the primary.
	 */
	public abstract boolean isActive();

	public abstract javax.sql.PooledConnection getPooledConnection() throws SQLException;
}
