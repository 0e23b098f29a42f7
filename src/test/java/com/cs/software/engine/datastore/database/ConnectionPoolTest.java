/*
 * Tests the JDBC pools: loading pools from an XML file, lending and taking back connections,
 * reporting pool status, refusing connections on a wrong password, shutting down, keeping SSL in
 * the MySql URL and dropping connections the server has ended. Pools made here have their own
 * names so the registered pools the other tests use stay open.
 */
package com.cs.software.engine.datastore.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.engine.datastore.DatabaseQuery;
import com.cs.software.engine.datastore.TestPool;
import com.cs.software.engine.util.EnvironmentVariables;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionPoolTest
{
	/**
	 * Two pools under one database: DSBadPool points at port 1 with its own login, DSXmlPool at
	 * localhost:3306 with two to three connections.
	 */
	private static final String XML = "<dbs><dbName>MyDb</dbName>"
			+ "<dbTypeName>com.cs.software.engine.datastore.database.MySql</dbTypeName>"
			+ "<ipAddress>jdbc:mysql://localhost:1/MyDb</ipAddress><portNumber>CURL</portNumber>"
			+ "<pool><name>DSBadPool</name><user>root</user><password>mypassword</password>"
			+ "<minConnection>1</minConnection><maxConnection>2</maxConnection><readOnly>false</readOnly></pool>"
			+ "<ipAddress>localhost</ipAddress><portNumber>3306</portNumber>"
			+ "<pool><name>DSXmlPool</name><minConnection>2</minConnection><maxConnection>3</maxConnection></pool></dbs>";

	@Test
	void loadsPoolsFromXmlLendsConnectionsAndShutsDown(@TempDir Path aDir) throws Exception
	{
		Path file = Files.writeString(aDir.resolve("pools.xml"), XML);
		// A null first argument with the file path makes the config load from the file.
		new DatabaseConfig().loadConfig(null, file.toString());
		DataSourceMgr dsm = DataSourceMgr.getInstance();
		// The pool that cannot connect is left out; the next one still loads.
		assertNull(dsm.getPrimaryDataSource("DSBadPool"));
		ConnectionQueue queue = dsm.getConnectionQueue("DSXmlPool");
		// Two queued connections, the minimum of DSXmlPool.
		assertEquals(2, queue.size());

		Connection con = dsm.getDataSource("DSXmlPool").getConnection();
		// A borrowed connection leaves the queue, and closing it puts it back.
		assertEquals(1, queue.size());
		con.close();
		assertEquals(2, queue.size());
		// The status data lists the pool as "JDBC Pool.DSXmlPool" with two connections in total.
		assertTrue(dsm.getServiceData().stream().anyMatch(d ->
				"JDBC Pool.DSXmlPool".equals(((DBPoolData) d).getParam(DBPoolData.NAME))
				&& Integer.valueOf(2).equals(((DBPoolData) d).getParam(DBPoolData.TOTAL_CON))));

		// Shut down a pool of its own, which DataSourceMgr.shutdown would reach too, so that the
		// registered pools stay open for the other tests.
		DataSource ds = DatabaseFactory.createDataSource("DSShutdownPool", MySql.class.getName(), "MyDb", "localhost", "3306");
		// createConnectionPool returns 0 here for a pool that opened.
		assertEquals(0, ds.createConnectionPool("DSShutdownPool", "root", "mypassword", 1, 2, false));
		Connection held = ds.getConnection();
		ds.shutdown();
		// Shutdown also closes a connection that is still lent out.
		assertTrue(held.isClosed());
	}

	@Test
	void reportsAFailedConnectionWithoutABackupPool() throws Exception
	{
		// No connection is made at the start, so the pool opens; each later one is refused.
		DataSource ds = DatabaseFactory.createDataSource("DSRefusedPool", MySql.class.getName(), "MyDb",
				"jdbc:mysql://localhost:3306/MyDb", "CURL");
		// With a minimum of 0 no connection is tried at the start, so the wrong password shows
		// only when a connection is asked for.
		assertEquals(0, ds.createConnectionPool("DSRefusedPool", "root", "not-the-password", 0, 1, false));
		assertThrows(SQLException.class, () -> ds.getConnection());
		assertThrows(SQLException.class, () -> ds.getConnection("root", "not-the-password"));
		ds.shutdown();
	}

	@Test
	void keepsSslOnWhenNoCertificateHostNameIsSet() throws Throwable
	{
		// The property set is shared, so the old SSL_ENCRYPTION value is restored afterwards, or
		// removed if there was none.
		Properties env = EnvironmentVariables.getEnvVars();
		String before = env.getProperty("SSL_ENCRYPTION");
		env.setProperty("SSL_ENCRYPTION", "true");
		try
		{
			MySql db = new MySql();
			db.setDatabaseName("MyDb");
			// With SSL on and no certificate host name set, the URL must not turn SSL off.
			assertFalse(db.getURL("localhost", "3306").contains("useSSL=false"));
		}
		finally
		{
			if (before == null) env.remove("SSL_ENCRYPTION"); else env.setProperty("SSL_ENCRYPTION", before);
		}
	}

	private ConnectionPool openPool(String aName) throws Exception
	{
		MySql db = new MySql();
		db.setDatabaseName("MyDb");
		// A pool of one to two connections on the test database, outside the pools the manager
		// registers.
		return new ConnectionPool(db, aName, db.getURL("localhost", "3306"), "root", "mypassword", 1, 2, false);
	}

	/** Has the server end a connection of the pool, which then stays idle in the pool. */
	private void killIdle(ConnectionPool aPool) throws Exception
	{
		// The connection is borrowed only to read its server id, then returned, so it waits in the
		// queue when the server ends it.
		JDCConnection con = aPool.getConnection();
		ResultSet rs = con.createStatement().executeQuery("SELECT CONNECTION_ID()");
		rs.next();
		long id = rs.getLong(1);
		con.close();
		// KILL is sent through the shared pool, as the pool's own only connection is the one being
		// ended.
		new DatabaseQuery(TestPool.open()).doSQLStatement("KILL " + id);
	}

	@Test
	void reapsAConnectionTheServerEnded() throws Exception
	{
		ConnectionPool pool = openPool("DSReapPool");
		killIdle(pool);
		pool.reapConnections();
		// The dead connection is dropped and none is opened to replace it, so the queue is empty
		// even though the minimum is one.
		assertEquals(0, pool.getConnectionQueue().size());
		pool.closeConnections();
	}
}
