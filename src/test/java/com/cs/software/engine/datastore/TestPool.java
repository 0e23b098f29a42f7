package com.cs.software.engine.datastore;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens, once, the pool the datastore tests share: database MyDb on localhost:3306 as root, the
 * server that scripts/mariadb.sh starts.
 */
public class TestPool
{
	public static final String POOL = "DSTest";
	private static boolean open = false;

	public static synchronized String open() throws Exception
	{
		// connectToDB runs once per JVM under POOL; every datastore test class calls open and
		// finds the pool by that name.
		if (!open)
		{
			// The synchronized method keeps two test classes from registering the pool at the same
			// time.
			new DataStoreUtil().connectToDB(settings(POOL));
			open = true;
		}
		return POOL;
	}

	/** The settings of TimerEngine.main for a pool name. */
	public static Map<String, String> settings(String aPoolName)
	{
		Map<String, String> db = new HashMap<String, String>();
		db.put("PoolName", aPoolName);
		db.put("DatabaseClassName", "com.cs.software.engine.datastore.database.MySql");
		db.put("DatabaseName", "MyDb");
		db.put("IPAddr", "localhost");
		db.put("PortNumber", "3306");
		db.put("User", "root");
		db.put("Password", "mypassword");
		db.put("Encrypted", "false");
		db.put("EncryptClassName", "");
		return db;
	}
}
