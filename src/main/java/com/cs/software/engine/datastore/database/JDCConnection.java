/*
 * Wraps one physical JDBC connection so that a pool can lend it out and take it back. close() does
 * not end the session; it stamps the time and hands the wrapper to its ConnectionQueue through
 * addConnection, while closeConnection() ends the physical session. The lastUse time is set at
 * construction, at each hand-out through getConnection() and at each return, and getLastUse
 * exposes it. validate() reports whether the physical connection is still open and answers within
 * a fixed timeout. All other Connection methods forward unchanged to the physical connection.
 */
package com.cs.software.engine.datastore.database;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * <code>JDCConnection</code> A pooled connection: it passes every call to the physical connection,
 * except close(), which gives it back to its ConnectionQueue. closeConnection() closes the physical
 * connection. Equality is identity, as the queue's collections need.
 */
public class JDCConnection implements Connection
{
	/**
	 * Seconds, the unit Connection.isValid takes, so validate waits at most 5 seconds on a
	 * connection that does not answer before reporting false.
	 */
	private static final int VALIDATE_TIMEOUT = 5;

	/**
	 * Set once in the constructor; after closeConnection() has run, the forwarded calls meet a
	 * closed connection and most of them throw SQLException, as JDBC requires.
	 */
	private Connection conn;
	/**
	 * Must not be null, or close() throws NullPointerException instead of returning the
	 * connection.
	 */
	private ConnectionQueue queue;
	/**
	 * Milliseconds since the epoch, as returned by System.currentTimeMillis.
	 */
	private long lastUse;

	public JDCConnection( Connection aConnection, ConnectionQueue aQueue )
	{
		conn = aConnection;
		queue = aQueue;
		// Creation counts as a use, so a new wrapper reports its creation time from getLastUse
		// rather than 0.
		lastUse = System.currentTimeMillis();
	}

	/**
	 * Marks the connection as just used when the pool hands it out.
	 * @return the physical connection
	 */
	public Connection getConnection()
	{
		// Stamped on hand-out; for example, a connection made at time 1000 and handed out at 61000
		// reports 61000, not 1000.
		lastUse = System.currentTimeMillis();
		return conn;
	}

	public long getLastUse()
	{ return lastUse; }

	/**
	 * @return true while the physical connection is open and answers
	 */
	public boolean validate()
	{
		// isClosed is checked first, so isValid is asked only of an open connection; an
		// SQLException from either call also counts as not valid.
		try
		{ return !conn.isClosed() && conn.isValid( VALIDATE_TIMEOUT ); }
		catch( SQLException e )
		{ return false; }
	}

	/**
	 * Gives the connection back to its queue; it stays open.
	 */
	public void close() throws SQLException
	{
		// Stamped before the hand-back, so the queue already sees the return time when it receives
		// the wrapper.
		lastUse = System.currentTimeMillis();
		queue.addConnection( this );
	}

	/**
	 * Closes the physical connection.
	 */
	public void closeConnection() throws SQLException
	{ conn.close(); }

	/**
	 * From here on each method forwards to the physical connection, with its arguments, results
	 * and exceptions exactly as the driver gives them.
	 */
	public Statement createStatement() throws SQLException
	{ return conn.createStatement(); }

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{ return conn.prepareStatement(sql); }

	public CallableStatement prepareCall(String sql) throws SQLException
	{ return conn.prepareCall(sql); }

	public String nativeSQL(String sql) throws SQLException
	{ return conn.nativeSQL(sql); }

	/**
	 * close() resets none of this state, so auto-commit, read-only, catalog, isolation and similar
	 * settings made by one borrower stay on the connection after it goes back to the queue.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{ conn.setAutoCommit(autoCommit); }

	public boolean getAutoCommit() throws SQLException
	{ return conn.getAutoCommit(); }

	public void commit() throws SQLException
	{ conn.commit(); }

	/**
	 * Rolls back on the physical connection; close() does not do this itself, so uncommitted work
	 * is still pending when the connection is returned.
	 */
	public void rollback() throws SQLException
	{ conn.rollback(); }

	public boolean isClosed() throws SQLException
	{ return conn.isClosed(); }

	public DatabaseMetaData getMetaData() throws SQLException
	{ return conn.getMetaData(); }

	public void setReadOnly(boolean readOnly) throws SQLException
	{ conn.setReadOnly(readOnly); }

	public boolean isReadOnly() throws SQLException
	{ return conn.isReadOnly(); }

	public void setCatalog(String catalog) throws SQLException
	{ conn.setCatalog(catalog); }

	public String getCatalog() throws SQLException
	{ return conn.getCatalog(); }

	public void setTransactionIsolation(int level) throws SQLException
	{ conn.setTransactionIsolation(level); }

	public int getTransactionIsolation() throws SQLException
	{ return conn.getTransactionIsolation(); }

	public SQLWarning getWarnings() throws SQLException
	{ return conn.getWarnings(); }

	public void clearWarnings() throws SQLException
	{ conn.clearWarnings(); }

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{ return conn.createStatement(resultSetType, resultSetConcurrency); }

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{ return conn.prepareStatement(sql, resultSetType, resultSetConcurrency); }

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{ return conn.prepareCall(sql, resultSetType, resultSetConcurrency); }

	public Map<String, Class<?>> getTypeMap() throws SQLException
	{ return conn.getTypeMap(); }

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{ conn.setTypeMap(map); }

	public void setHoldability(int holdability) throws SQLException
	{ conn.setHoldability(holdability); }

	public int getHoldability() throws SQLException
	{ return conn.getHoldability(); }

	public Savepoint setSavepoint() throws SQLException
	{ return conn.setSavepoint(); }

	public Savepoint setSavepoint(String name) throws SQLException
	{ return conn.setSavepoint(name); }

	public void rollback(Savepoint savepoint) throws SQLException
	{ conn.rollback(savepoint); }

	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{ conn.releaseSavepoint(savepoint); }

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{ return conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability); }

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{ return conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{ return conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability); }

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{ return conn.prepareStatement(sql, autoGeneratedKeys); }

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{ return conn.prepareStatement(sql, columnIndexes); }

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{ return conn.prepareStatement(sql, columnNames); }

	public Clob createClob() throws SQLException
	{ return conn.createClob(); }

	public Blob createBlob() throws SQLException
	{ return conn.createBlob(); }

	public NClob createNClob() throws SQLException
	{ return conn.createNClob(); }

	public SQLXML createSQLXML() throws SQLException
	{ return conn.createSQLXML(); }

	/**
	 * Uses the caller's timeout, unlike validate(), which always uses VALIDATE_TIMEOUT.
	 */
	public boolean isValid(int timeout) throws SQLException
	{ return conn.isValid(timeout); }

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{ conn.setClientInfo(name, value); }

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{ conn.setClientInfo(properties); }

	public String getClientInfo(String name) throws SQLException
	{ return conn.getClientInfo(name); }

	public Properties getClientInfo() throws SQLException
	{ return conn.getClientInfo(); }

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{ return conn.createArrayOf(typeName, elements); }

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{ return conn.createStruct(typeName, attributes); }

	public void setSchema(String schema) throws SQLException
	{ conn.setSchema(schema); }

	public String getSchema() throws SQLException
	{ return conn.getSchema(); }

	/**
	 * Ends the physical connection directly and does not hand the wrapper back to its queue.
	 */
	public void abort(Executor executor) throws SQLException
	{ conn.abort(executor); }

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{ conn.setNetworkTimeout(executor, milliseconds); }

	public int getNetworkTimeout() throws SQLException
	{ return conn.getNetworkTimeout(); }

	/**
	 * Answers for the physical connection and the driver classes behind it, not for this wrapper,
	 * so it never returns the JDCConnection itself.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException
	{ return conn.unwrap(iface); }

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{ return conn.isWrapperFor(iface); }
}
