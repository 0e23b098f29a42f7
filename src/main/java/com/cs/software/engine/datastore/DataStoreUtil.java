package com.cs.software.engine.datastore;

import com.cs.software.api.StringEncryptionIntf;
import com.cs.software.engine.datastore.database.DataSource;
import com.cs.software.engine.datastore.database.DataSourceMgr;
import com.cs.software.engine.datastore.database.DatabaseFactory;
import com.cs.software.engine.datastore.database.TableAccess;
import com.cs.software.engine.util.ClassCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data store facade of the other packages: it opens a pool from a map of settings, runs queries
 * and SQL on its pool through a DatabaseQuery, and saves rows of a table through TableAccess. One
 * instance serves one thread.
 */
public class DataStoreUtil
{
	private static final int DEF_ERROR_CODE = -2838;
	/** A row holding this key with the value true is deleted by SaveData. */
	public static final String DELETE_RECORD = "_DeleteRecord";
	/**
	 * Each pool opened here holds 1 to 10 connections.
	 */
	private static final int MIN_CONNECTIONS = 1;
	private static final int MAX_CONNECTIONS = 10;

	private String dataStorePoolName;
	private DatabaseQuery databaseQuery;
	private Map<String, TableAccess> tables = new HashMap<String, TableAccess>();

	public DataStoreUtil()
	{
	}

	/**
	 * Opens a pool and registers it in DataSourceMgr; this data store then uses it. The keys are
	 * PoolName, DatabaseClassName (a DBAccess class), DatabaseName, IPAddr, PortNumber, User,
	 * Password, Encrypted ("true" when the password is encrypted) and EncryptClassName (the
	 * StringEncryptionIntf class that decrypts it).
	 */
	public void connectToDB(Map<String, String> aDbMap) throws Exception
	{
		String poolName = aDbMap.get("PoolName");
		String password = aDbMap.get("Password");
		// Only "true", in any case, counts; a missing key leaves the password as given.
		if (Boolean.parseBoolean(aDbMap.get("Encrypted")))
		{
			String className = aDbMap.get("EncryptClassName");
			StringEncryptionIntf encryption = (StringEncryptionIntf) new ClassCache().generateObject(className);
			if (encryption == null)
			{
				throw new Exception("Cannot create the password class: " + className);
			}
			password = encryption.decryptString(password);
		}
		DataSource ds = DatabaseFactory.createDataSource(poolName, aDbMap.get("DatabaseClassName"),
				aDbMap.get("DatabaseName"), aDbMap.get("IPAddr"), aDbMap.get("PortNumber"));
		// Any non-zero result is a failed connection.
		if (ds.createConnectionPool(poolName, aDbMap.get("User"), password, MIN_CONNECTIONS, MAX_CONNECTIONS, false) != 0)
		{
			throw new Exception("Cannot connect to database " + aDbMap.get("DatabaseName") + " for pool " + poolName);
		}
		DataSourceMgr.getInstance().setDataSource(poolName, ds);
		// Switching to a new pool releases the query and tables of the old one.
		setDataStorePoolName(poolName);
	}

	public String getDataStorePoolName()
	{
		return dataStorePoolName;
	}

	/**
	 * Names the pool used from now on.
	 */
	public void setDataStorePoolName(String aPoolName)
	{
		// Keeping the same name, or passing null, keeps the current query and tables.
		if (aPoolName != null && !aPoolName.equals(dataStorePoolName))
		{
			shutdown();
		}
		dataStorePoolName = aPoolName;
	}

	private DatabaseQuery getDatabaseQuery() throws Exception
	{
		if (databaseQuery == null)
		{
			// Created on first use for the pool named at that time. shutdown drops it, so the next
			// use picks up the current pool.
			databaseQuery = new DatabaseQuery(dataStorePoolName);
		}
		return databaseQuery;
	}

	private TableAccess getTableAccess(String aTable)
	{
		TableAccess table = tables.get(aTable);
		if (table == null)
		{
			// Bound to the pool named at creation and cached per table name until shutdown.
			table = new TableAccess(dataStorePoolName, aTable);
			tables.put(aTable, table);
		}
		return table;
	}

	/**
	 * Runs a query; its rows stay in the returned view until the next query of the same name.
	 * @param aParams The values of the placeholders, or null.
	 */
	public DataView getData(String aRefName, String aSql, List<Object> aParams) throws Exception
	{
		DatabaseQuery dq = getDatabaseQuery();
		if (aParams == null)
		{
			// A null list runs the plain query; an empty list still takes the parameter path.
			dq.doQuery(aRefName, aSql);
		}
		else
		{
			dq.doQuery(aRefName, aSql, aParams, false);
		}
		return dq.getDataView(aRefName);
	}

	/**
	 * Runs an INSERT, UPDATE or DELETE.
	 * @param aParams The values of the placeholders, or null.
	 * @return The number of rows changed.
	 */
	public int doSql(String aSql, List<Object> aParams) throws Exception
	{
		if (aParams == null)
		{
			return getDatabaseQuery().doSQL(aSql);
		}
		return getDatabaseQuery().doSQL(aSql, aParams, false);
	}

	/**
	 * Saves a row of a table: deletes it when it holds _DeleteRecord = true, updates it when it
	 * holds its primary key, inserts it otherwise (and then puts the new identity under the
	 * primary key). Keys that are not columns are left out.
	 */
	public void SaveData(String aTable, Map<String, Object> aRow, Long aUserId) throws Exception
	{
		TableAccess table = getTableAccess(aTable);
		String key = table.getPrimaryKeyFieldName();
		// 1 inserts, 2 updates, 3 deletes.
		int type = 1;
		// Only a Boolean true deletes; the string "true" does not.
		if (Boolean.TRUE.equals(aRow.get(DELETE_RECORD)))
		{
			type = 3;
		}
		else if (key != null && aRow.get(key) != null)
		{
			type = 2;
		}
		table.applyTableData(getDatabaseQuery(), type, aRow);
		// Only an insert copies the new identity back into the row.
		if (type == 1 && key != null && table.getIdentityValue() != null)
		{
			aRow.put(key, table.getIdentityValue());
		}
	}

	/**
	 * Inserts rows of a table in one batch; a column missing from a row is inserted as null.
	 */
	public void SaveDataList(String aTable, List<Map<String, Object>> aRows, Long aUserId) throws Exception
	{
		// Type 1: every row is inserted, none updated or deleted.
		getTableAccess(aTable).doBatch(getDatabaseQuery(), 1, aRows);
	}

	/**
	 * Releases the query and the tables of this data store; the pools stay open.
	 */
	public void shutdown()
	{
		for (TableAccess table : tables.values())
		{
			table.cleanUp();
		}
		tables.clear();
		if (databaseQuery != null)
		{
			// The next getData or doSql creates a new query.
			databaseQuery.cleanUp();
			databaseQuery = null;
		}
	}

	public int getDefError()
	{
		return DEF_ERROR_CODE;
	}
}
