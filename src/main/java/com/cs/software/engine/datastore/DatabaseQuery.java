package com.cs.software.engine.datastore;

import com.cs.software.api.DataStoreParamIntf;
import com.cs.software.engine.datastore.database.DBAccess;
import com.cs.software.engine.datastore.database.DataSourceMgr;
import com.cs.software.engine.queue.QueueWriter;
import com.cs.software.engine.util.Timer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Runs queries, updates, batches and stored procedures against a pooled
 * database data source and keeps the query results as DataViews by reference name.
 */
public class DatabaseQuery {

	/**
	 * Logger for this class; the query-failure paths write both here and to the console.
	 */
	private Logger cat = LoggerFactory.getLogger(DatabaseQuery.class.getName());
	/**
	 * Shared by every instance and keyed by reference name, so a reference name maps to one column
	 * layout process-wide. It is created lazily under the class lock in either constructor.
	 */
	private static Hashtable<String, MetadataIntf> metaCache = null;
	public static boolean DatabaseQueryPerf = false;
	public static boolean DatabaseQueryDataPerf = false;
	public static boolean DatabasePerf = false;

	/**
	 * Fixed code handed out by getDefError; nothing in this class raises it.
	 */
	private static final int DEF_ERROR_CODE = -2838;

	// Number of times to retry a failed SQL call
	private static final int RETRY_COUNT = 10;
	/**
	 * Pause in milliseconds before each retry from the third pass on. The first two retries run
	 * back to back.
	 */
	private static final int RETRY_SLEEP = 500;
	/** Used for computing database latencies for query. */
	protected Timer timerDB;
	/** Used for computing database latencies for query. */
	protected Timer timerDBQuery;
	/** Used for computing database latencies for query. */
	protected Timer timerDBData;
	/** Manages all data sources. */
	private DataSourceMgr dataSourceMgr;
	/** The data source that all queries will be run against */
	private DataSourceIntf dataSource;
	/** The database access object. */
	private DBAccessIntf dbAccess;
	/** The SQL connection that all queries will be run against */
	private Connection connection;
	/** Holds the queued batch SQL statements. */
	private List<String> batchSqlList;

	/** Data views by reference name. */
	private Hashtable<String, DataView> viewCache;
	private String databasePoolName;
	private String dateFormat;

	/**
	 * When null, statements are prepared with DBAccess.SCROLL_TYPE, unless noCursorFlag asks for a
	 * plain statement.
	 */
	private Integer cursorType;
	/**
	 * Filled by the count query after a doQuery when queryRecordCountFlag is set. setData resets
	 * it to zero first.
	 */
	private long queryRecordCount;
	/**
	 * Nesting depth of doTransaction calls. Only the call that brings it back to zero in doCommit
	 * really commits or rolls back and releases the connection.
	 */
	private int openTxnsCount;
	/**
	 * startRange and maxRows are passed to the access object when rows are read. Zero for both is
	 * what resetQueryRange sets back.
	 */
	private int startRange = 0;
	private int maxRows = 0;
	private boolean clearDataSw;
	private boolean queryRecordCountFlag;
	private boolean dataMapFlag;
	private boolean dataMapTypeStringFlag;
	private boolean trimFlag;
	private boolean noCursorFlag;
	/**
	 * Becomes false once any nested doCommit asks for a rollback. The outermost doCommit then
	 * rolls back even if it asked to commit.
	 */
	private boolean multipleCommitsFlag;
	private boolean turnOffLog;

	public DatabaseQuery() {
		super();
		// Both constructors may run at the same time, so the null check and the creation of the
		// shared table share one lock.
		synchronized (DatabaseQuery.class) {
			if (metaCache == null) {
				metaCache = new Hashtable<String, MetadataIntf>(50, 0.75F);
			}
		}
		batchSqlList = null;
		clearDataSw = true;
		viewCache = new Hashtable<String, DataView>(11, 0.75F);
		dataSourceMgr = DataSourceMgr.getInstance();
		dataSource = null;
		connection = null;
		openTxnsCount = 0;
		trimFlag = true;
		// The default cursor mode comes from the static DBAccess setting at construction time.
		// Later changes to that setting do not affect this instance.
		noCursorFlag = DBAccess.noCursor;
	}

	/**
	 * If the pool name is unknown, the error is only logged. dbAccess stays null and the query
	 * methods then throw "DataSource is null".
	 */
	public DatabaseQuery(String aPoolName) throws Exception {
		super();
		synchronized (DatabaseQuery.class) {
			if (metaCache == null) {
				metaCache = new Hashtable<String, MetadataIntf>(50, 0.75F);
			}
		}
		trimFlag = true;
		databasePoolName = aPoolName;
		batchSqlList = null;
		clearDataSw = true;
		viewCache = new Hashtable<String, DataView>(11, 0.75F);
		dataSourceMgr = DataSourceMgr.getInstance();
		dataSource = dataSourceMgr.getDataSource(aPoolName);
		if (dataSource != null) {
			dbAccess = dataSource.getDBAccess();
		} else {
			cat.error("No Data Source object set for: " + aPoolName);
		}
		connection = null;
		openTxnsCount = 0;
		noCursorFlag = DBAccess.noCursor;
	}

	/**
	 * Turn off some logging.
	 * @param aFlag  Whether to turn on turnOffLog.
	 */
	public void turnOfflogging(boolean aFlag) {
		this.turnOffLog = aFlag;
	}

	/**
	 * Method to create a timers.
	 */
	private void setTimers() {
		// A timer is created only when its static switch is on, so timers stay null while timing
		// is off. Every use is guarded by the same switch.
		if (DatabaseQuery.DatabasePerf && timerDB == null) {
			timerDB = new Timer();
		}
		if (DatabaseQuery.DatabaseQueryPerf && timerDBQuery == null) {
			timerDBQuery = new Timer();
		}
		if (DatabaseQuery.DatabaseQueryDataPerf && timerDBData == null) {
			timerDBData = new Timer();
		}
	}

	/**
	 * Compares against the exact vendor string reported by the access object, case included.
	 */
	public boolean isSQLServer() {
		String vendorName = dbAccess.getVendorName();
		if (vendorName.equals("SQLServer")) {
			return true;
		}
		return false;
	}

	public boolean isOracle() {
		String vendorName = dbAccess.getVendorName();
		if (vendorName.equals("Oracle")) {
			return true;
		}
		return false;
	}

	public boolean isNoCursorFlag() {
		return noCursorFlag;
	}

	public void setNoCursorFlag(boolean aFlag) {
		noCursorFlag = aFlag;
	}

	public Integer getCursorType() {
		return cursorType;
	}

	public void setCursorType(Integer aCursorType) {
		this.cursorType = aCursorType;
	}

	public void setTrimFlag(boolean aTrimFlag) {
		trimFlag = aTrimFlag;
	}

	public void setDataMapFlag(boolean aFlag) {
		dataMapFlag = aFlag;
	}

	/**
	 * aDateFormat is handed to the access object in setData, but only when dataMapFlag is also
	 * set.
	 */
	public void setDataMapType(boolean aFlag, String aDateFormat) {
		dataMapTypeStringFlag = aFlag;
		dateFormat = aDateFormat;
	}

	/** 
	 * This will return the name of the current database pool used. 
	 */
	public String getDatabasePoolName() {
		return databasePoolName;
	}

	public DataSourceIntf getDataSource() {
		return dataSource;
	}

	/**
	 * Gets The DBAccess interface for vendor specific db access methods
	 */
	public DBAccessIntf getDBAccess() {
		return this.dbAccess;
	}

	/**
	 * Set the name of database Source Pool to use.
	 * @param aPoolName The name of the database pool defined.
	 */
	public void setDatabasePool(String aPoolName) throws Exception {
		// Replaces the data source and access object but keeps any open connection field. A
		// connection from the old pool would still be used until it is closed.
		dataSource = dataSourceMgr.getDataSource(aPoolName);
		dbAccess = dataSource.getDBAccess();
		databasePoolName = aPoolName;
	}

	/** Specifies if you want to clear all the data in existing dataview.
	 * <br><b>true</b> = clear data.
	 * <br><b>false</b> = append data.
	 * @param aFlag Tells DatabaseQuery to clear all data before each query.
	 */
	public void setClearData(boolean aFlag) {
		// With true, a reused DataView for the same reference name is emptied before new rows are
		// read. With false, rows are appended after the existing ones.
		clearDataSw = aFlag;
	}

	/**
	 * This method queries the Data base for any Data using DataStore parameters.
	 * @param aRefName  The name of the query so we can pick up the proper Metadata from the DB.
	 * @param aSqlStr   The generic SQL Statement.
	 * @param aParams The field parameters for the sql statement.
	 */
	public void doQuery(String aRefName, String aSqlStr, List<DataStoreParamIntf> aParams) throws Exception {
		if (cat.isDebugEnabled()) {
			cat.debug(this + " " + connection + " doQuery0: sql (" + aRefName + ")= " + aSqlStr);
			cat.debug("params: " + aParams);
		}

		PreparedStatement sQuery = null;
		ResultSet resultSet = null;
		DataStoreParamIntf parm = null;
		try {
			if (DatabaseQuery.DatabasePerf) {
				setTimers();
				this.timerDB.setStartTime();
			}
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			// The connection is held in a field so a transaction opened by doTransaction is reused
			// here instead of taking a new one from the pool.
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			// A forward-only plain statement when noCursorFlag is set. Otherwise a read-only
			// statement with the chosen or default scroll type, so the access object can position
			// the cursor to startRange.
			if (noCursorFlag) {
				sQuery = connection.prepareStatement(aSqlStr);
			} else {
				if (cursorType != null) {
					sQuery = connection.prepareStatement(aSqlStr, cursorType, ResultSet.CONCUR_READ_ONLY);
				} else {
					sQuery = connection.prepareStatement(aSqlStr, DBAccess.SCROLL_TYPE, ResultSet.CONCUR_READ_ONLY);
				}
			}

			Iterator<DataStoreParamIntf> it = aParams.iterator();
			// Placeholder positions are 1-based and count only parameters marked in use. Skipped
			// parameters do not leave gaps; for example, with params A (use), B (not used) and C
			// (use), C binds to position 2.
			int i = 1;
			while (it.hasNext()) {
				parm = it.next();
				if (parm.isUse()) {
					dbAccess.setParam(sQuery, parm.getSqlDataType(), parm.getValue(), i);
					i++;
				}
			}
			if (DatabaseQuery.DatabaseQueryPerf) {
				setTimers();
				this.timerDBQuery.setStartTime();
			}
			resultSet = sQuery.executeQuery();
			if (DatabaseQuery.DatabaseQueryPerf) {
				this.timerDBQuery.setEndTime();
				cat.info("TIMER: " + this + " Database Query (P?) Start: "
						+ this.timerDBQuery.getStartTime() + " End: "
						+ this.timerDBQuery.getEndTime() + " Total: "
						+ this.timerDBQuery.getTotalTime());
			}
			if (resultSet == null) {
				cat.error("No data in resultset. Check DB tables!");
			}
			if (DatabaseQuery.DatabaseQueryDataPerf) {
				setTimers();
				this.timerDBData.setStartTime();
			}

			// The rows are copied out before the result set is closed, so the DataView holds the
			// data after the statement is gone.
			setData(aRefName, resultSet); // map the result set
			if (DatabaseQuery.DatabaseQueryDataPerf) {
				this.timerDBData.setEndTime();
				cat.info("TIMER: " + this + " Database Query Data Start: "
						+ this.timerDBData.getStartTime() + " End: "
						+ this.timerDBData.getEndTime() + " Total: "
						+ this.timerDBData.getTotalTime());
			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		} catch (SQLException sqe) {
			cat.error("SQL Exception Error: " + sqe.getMessage() + " : "
					+ logDbParams(aSqlStr, aParams));

			int error = sqe.getErrorCode();
			int runs = 0;
			// Retries while the access object classes the code as retryable. A driver code of 0
			// also earns exactly one retry, on the first pass only, because runs is then still
			// zero.
			while (dbAccess.isSQLRetryError(error) || (runs == 0 && error == 0)) {
				runs++;
				// Passes 1 and 2 retry at once; from pass 3 on, each retry waits RETRY_SLEEP
				// first.
				if (runs > 2) {
					try {
						java.lang.Thread.sleep(DatabaseQuery.RETRY_SLEEP);
					} catch (Exception ee) { // do nothing
					}
				}
				// Statement, result set and connection are all released before retrying, so each
				// retry starts on a connection freshly obtained from the pool.
				closeResultSet(resultSet);
				closeStatement(sQuery);

				// This only drops the connection when autocommit is on or it is already closed.
				// Inside a transaction the same connection is retried.
				closeSqlConnection();

				try {
					if (connection == null) {
						connection = dataSource.getConnection();
					}
					if (noCursorFlag) {
						sQuery = connection.prepareStatement(aSqlStr);
					} else {
						if (cursorType != null) {
							sQuery = connection.prepareStatement(aSqlStr,
									cursorType, ResultSet.CONCUR_READ_ONLY);
						} else {
							sQuery = connection.prepareStatement(aSqlStr,
									DBAccess.SCROLL_TYPE,
									ResultSet.CONCUR_READ_ONLY);
						}
					}
					Iterator<DataStoreParamIntf> it = aParams.iterator();
					int i = 1;
					while (it.hasNext()) {
						parm = it.next();
						if (parm.isUse()) {
							dbAccess.setParam(sQuery, parm.getSqlDataType(),
									parm.getValue(), i);
							i++;
						}
					}
					cat.error("doQuery0 - Retrying SQL Exception, Error: "
							+ error + ", " + sqe);
					// Cleared before executing, so a successful pass leaves error at 0. That ends
					// the loop and skips the throw after it.
					error = 0;
					resultSet = null;

					resultSet = sQuery.executeQuery();
					setData(aRefName, resultSet);
					closeResultSet(resultSet);
					resultSet = null;
				} catch (SQLException sqe2) {
					error = sqe2.getErrorCode();
					// A zero code from a failed retry is turned into -1, which stops the "first
					// pass, code 0" rule from matching again. The loop then goes on only if the
					// access object treats -1 as retryable.
					if (error == 0) {
						error = -1;
						System.out.println("DB returned zero force rerun");
					}
					if (runs == DatabaseQuery.RETRY_COUNT) {
						cat.error("SQL Retry Exception doQuery0: " + aSqlStr
								+ " Error: " + sqe.getMessage());
						throw new Exception(
								"SQL Retry0 Exception processing SQL: " + sqe2);
					}
				}
			}
			// Reached when the loop ended on a code that is not retryable, so the original failure
			// is reported.
			if (error != 0) {
				throw new Exception("SQL Exception process Query0: " + sqe.getMessage());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			cat.warn("Exception process Query: " + ex
					+ " : Ref Name : " + aRefName
					+ " : " + logDbParams(aSqlStr, aParams));
			// Any failure, including one thrown from the SQLException branch above, is rewrapped
			// here. Callers only ever see a plain Exception carrying the message.
			throw new Exception("Exception process Query: " + ex);
		} finally {
			closeResultSet(resultSet);
			resultSet = null;
			try {
				// sQuery is still null when the failure happened before prepare. The resulting
				// exception is caught and logged just below.
				sQuery.close();
			} catch (SQLException e1) {
				cat.warn("SQL Exception closing Query: " + e1.getMessage());
				if (cat.isDebugEnabled()) {
					e1.printStackTrace();
				}
			} catch (Exception ex) {
				cat.warn("in doQuery.. Exception: " + ex.toString());
				if (cat.isDebugEnabled()) {
					ex.printStackTrace();
				}
			}
			// The main connection is released before the count query. The count runs on its own
			// DatabaseQuery and its own connection.
			closeSqlConnection();
			// Do Row Count Query
			if (queryRecordCountFlag) {
				try {
					// Cleared while the count runs so it is not triggered again, and set back
					// afterwards. A failed count is only logged and leaves queryRecordCount as it
					// was.
					queryRecordCountFlag = false;
					doCountQuery(aSqlStr, aParams);
				} catch (Exception e) {
					e.printStackTrace();
					cat.warn("Redirecting exception to log file: ", e);
				}
				queryRecordCountFlag = true;
			}
			if (DatabaseQuery.DatabasePerf) {
				this.timerDB.setEndTime();
				cat.info("TIMER: " + this + " Database Start: "
						+ this.timerDB.getStartTime() + " End: "
						+ this.timerDB.getEndTime() + " Total: "
						+ this.timerDB.getTotalTime());
			}
		}
	}

	/**
	 * This method queries the Data base for any Data with parameters.
	 * @param aRefName  The name of the query so we can pick up the proper Metadata from the DB.
	 * @param aSqlStr   The generic SQL Statement.
	 * @param aParams The field parameters for the sql statement.
	 * @param aListIsParams If true the params is a DataStoreParamIntf. If false params is java.lang.Object
	 */
	public void doQuery(String aRefName, String aSqlStr,
			List<Object> aParams, boolean aListIsParams) throws Exception {
		List<DataStoreParamIntf> dsParams = null;
		if (aListIsParams) {
			dsParams = new ArrayList<DataStoreParamIntf>();
			DataStoreParamIntf param = null;
			for (int i = 0; i < aParams.size(); i++) {
				param = (DataStoreParamIntf) aParams.get(i);
				dsParams.add(param);
			}
			doQuery(aRefName, aSqlStr, dsParams);
			return;
		}

		if (cat.isDebugEnabled()) {
			cat.debug(this + " " + connection + " doQuery1: sql (" + aRefName + ")= " + aSqlStr);
			cat.debug("params: " + aParams);
		}

		PreparedStatement sQuery = null;
		ResultSet resultSet = null;
		Object param = null;
		String errmsg = null;
		try {
			if (DatabaseQuery.DatabasePerf) {
				setTimers();
				this.timerDB.setStartTime();
			}
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			if (noCursorFlag) {
				sQuery = connection.prepareStatement(aSqlStr);
			} else {
				if (cursorType != null) {
					sQuery = connection.prepareStatement(aSqlStr, cursorType,
							ResultSet.CONCUR_READ_ONLY);
				} else {
					sQuery = connection.prepareStatement(aSqlStr,
							DBAccess.SCROLL_TYPE, ResultSet.CONCUR_READ_ONLY);
				}
			}

			Iterator<Object> it = aParams.iterator();
			int i = 1;
			while (it.hasNext()) {
				param = it.next();
				// Kept up to date so an error message can name the parameter being bound when the
				// failure happened.
				errmsg = "processing param[" + (i - 1) + "] = " + param;
				// java.sql.Date is tested first because it is a subclass of java.util.Date. A
				// plain java.util.Date is narrowed to a SQL DATE, which drops the time of day.
				if (param instanceof Date) {
					sQuery.setDate(i, (Date) param);
				} else if (param instanceof java.util.Date) {
					sQuery.setDate(i, new Date(((java.util.Date) param)
							.getTime()));
				} else {
					sQuery.setObject(i, param);
				}
				i++;
			}
			errmsg = "executing query";
			if (DatabaseQuery.DatabaseQueryPerf) {
				setTimers();
				this.timerDBQuery.setStartTime();
			}
			resultSet = sQuery.executeQuery();
			if (DatabaseQuery.DatabaseQueryPerf) {
				this.timerDBQuery.setEndTime();
				cat.info("TIMER: " + this + " Database Query (P?) Start: "
						+ this.timerDBQuery.getStartTime() + " End: "
						+ this.timerDBQuery.getEndTime() + " Total: "
						+ this.timerDBQuery.getTotalTime());
			}
			if (DatabaseQuery.DatabaseQueryDataPerf) {
				setTimers();
				this.timerDBData.setStartTime();
			}

			setData(aRefName, resultSet); // map the result set
			if (DatabaseQuery.DatabaseQueryDataPerf) {
				this.timerDBData.setEndTime();
				cat.info("TIMER: " + this + " Database Query Data Start: "
						+ this.timerDBData.getStartTime() + " End: "
						+ this.timerDBData.getEndTime() + " Total: "
						+ this.timerDBData.getTotalTime());
			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		} catch (SQLException sqe) {
			String msg = "SQL Exception " + errmsg + ": " + sqe;
			cat.error(msg);
			int error = sqe.getErrorCode();
			int runs = 0;
			while (dbAccess.isSQLRetryError(error) || (runs == 0 && error == 0)) {
				runs++;
				if (runs > 2) {
					try {
						java.lang.Thread.sleep(DatabaseQuery.RETRY_SLEEP);
					} catch (Exception ee) { // do nothing
					}
				}
				closeResultSet(resultSet);
				closeStatement(sQuery);
				closeSqlConnection();

				try {
					if (connection == null) {
						connection = dataSource.getConnection();
					}
					if (noCursorFlag) {
						sQuery = connection.prepareStatement(aSqlStr);
					} else {
						if (cursorType != null) {
							sQuery = connection.prepareStatement(aSqlStr,
									cursorType, ResultSet.CONCUR_READ_ONLY);
						} else {
							sQuery = connection
									.prepareStatement(aSqlStr,
											DBAccess.SCROLL_TYPE,
											ResultSet.CONCUR_READ_ONLY);
						}
					}
					// The retry binds every element in list order, exactly as the first attempt
					// did, so positions match.
					Iterator<Object> it = aParams.iterator();
					int i = 1;
					while (it.hasNext()) {
						param = it.next();
						if (param instanceof Date) {
							sQuery.setDate(i, (Date) param);
						} else if (param instanceof java.util.Date) {
							sQuery.setDate(i, new Date(((java.util.Date) param)
									.getTime()));
						} else {
							sQuery.setObject(i, param);
						}
						i++;
					}
					cat.error("doQuery1 - Retrying SQL Exception, Error: "
							+ error + ", " + sqe);
					error = 0;
					resultSet = null;

					resultSet = sQuery.executeQuery();
					setData(aRefName, resultSet);
					closeResultSet(resultSet);
					resultSet = null;
				} catch (SQLException sqe2) {
					error = sqe2.getErrorCode();
					if (error == 0) {
						error = -1;
						System.out.println("DB returned zero force rerun");
					}
					if (runs == DatabaseQuery.RETRY_COUNT) {
						cat.error("Max SQL Retries - Exception doQuery1: "
								+ aSqlStr + " Error: " + sqe.getMessage());
						throw new Exception(
								"SQL Retry1 Exception processing SQL: " + sqe2);
					}
				}
			}
			if (error != 0) {
				sqe.printStackTrace();
				// aListIsParams is always false here, since the true case returned earlier, so the
				// logParams branch is the one used.
				if (aListIsParams) {
					errmsg = "SQL Exception processing Query (param = " + param
							+ "): " + sqe.getMessage() + " : "
							+ logDbParams(aSqlStr, dsParams);
				} else {
					errmsg = "SQL Exception processing Query (param = " + param
							+ "): " + sqe.getMessage() + " : "
							+ logParams(aSqlStr, aParams);
				}
				throw new Exception("SQL Exception process Query (2): " + sqe.getMessage());
			}
		} catch (Exception ex) {
			String msg = "Exception " + errmsg + ": " + ex;
			cat.error(msg);
			if (cat.isDebugEnabled()) {
				ex.printStackTrace();
			}
			if (aListIsParams) {
				errmsg = "Exception process Query (param = " + param + "): "
						+ ex + " : " + logDbParams(aSqlStr, dsParams);
			} else {
				errmsg = "Exception process Query (param = " + param + "): "
						+ ex + " : " + logParams(aSqlStr, aParams);
			}
			cat.error(errmsg);
			throw new Exception(msg);
		} finally {
			closeResultSet(resultSet);
			resultSet = null;
			try {
				sQuery.close();
			} catch (SQLException e1) {
				cat.error("SQL Exception closing Query: " + e1.getMessage());
				if (cat.isDebugEnabled()) {
					e1.printStackTrace();
				}
			} catch (Exception ex) {
				cat.error("in doQuery.. Exception: " + ex.toString());
				if (cat.isDebugEnabled()) {
					ex.printStackTrace();
				}
			}
			closeSqlConnection();
			// Do Row Count Query
			if (queryRecordCountFlag) {
				try {
					queryRecordCountFlag = false;
					// The flag passed on lets the count query bind the same parameter list the
					// same way.
					doCountQuery(aSqlStr, aParams, aListIsParams);
				} catch (Exception e) {
					e.printStackTrace();
					cat.warn("Redirecting exception to log file: ", e);
				}
				queryRecordCountFlag = true;
			}
			if (DatabaseQuery.DatabasePerf) {
				this.timerDB.setEndTime();
				cat.info("TIMER: " + this + " Database Start: "
						+ this.timerDB.getStartTime() + " End: "
						+ this.timerDB.getEndTime() + " Total: "
						+ this.timerDB.getTotalTime());
			}
		}
	}

	/**
	 * This method queries the Data base for any Data and doesnt use any Parameters.
	 * @param aRefName  The name of the query so we can pick up the proper Metadata from the DB.
	 * @param aSqlStr   The generic SQL Statement.
	 */
	public void doQuery(String aRefName, String aSqlStr) throws Exception {
		if (cat.isDebugEnabled()) {
			cat.debug(this + " " + connection + " doQuery2: sql (" + aRefName + ")= " + aSqlStr);
		}

		PreparedStatement sQuery = null;
		ResultSet resultSet = null;
		try {
			if (DatabaseQuery.DatabasePerf) {
				setTimers();
				this.timerDB.setStartTime();
			}
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			if (noCursorFlag) {
				sQuery = connection.prepareStatement(aSqlStr);
			} else {
				if (cursorType != null) {
					sQuery = connection.prepareStatement(aSqlStr, cursorType,
							ResultSet.CONCUR_READ_ONLY);
				} else {
					sQuery = connection.prepareStatement(aSqlStr,
							DBAccess.SCROLL_TYPE, ResultSet.CONCUR_READ_ONLY);
				}
			}

			if (DatabaseQuery.DatabaseQueryPerf) {
				setTimers();
				this.timerDBQuery.setStartTime();
			}
			resultSet = sQuery.executeQuery();
			if (DatabaseQuery.DatabaseQueryPerf) {
				this.timerDBQuery.setEndTime();
				cat.info("TIMER: " + this + " Database Query (P:" + aRefName
						+ ") Start: " + this.timerDBQuery.getStartTime()
						+ " End: " + this.timerDBQuery.getEndTime() + " Total: "
						+ this.timerDBQuery.getTotalTime());
			}
			if (DatabaseQuery.DatabaseQueryDataPerf) {
				setTimers();
				this.timerDBData.setStartTime();
			}

			setData(aRefName, resultSet); // map the result set
			if (DatabaseQuery.DatabaseQueryDataPerf) {
				this.timerDBData.setEndTime();
				cat.info("TIMER: " + this + " Database Query Data ("
						+ aRefName + ") Start: "
						+ this.timerDBData.getStartTime() + " End: "
						+ this.timerDBData.getEndTime() + " Total: "
						+ this.timerDBData.getTotalTime());
			}
			if (resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
		} catch (SQLException sqe) {
			cat.error("SQL Exception process Query: " + sqe.getMessage()
					+ " : Ref Name : " + aRefName + " : The Query : " + aSqlStr);
			int error = sqe.getErrorCode();
			int runs = 0;
			while (dbAccess.isSQLRetryError(error) || (runs == 0 && error == 0)) {
				runs++;
				if (runs > 2) {
					try {
						java.lang.Thread.sleep(DatabaseQuery.RETRY_SLEEP);
					} catch (Exception ee) { // do nothing
					}
				}
				closeResultSet(resultSet);
				closeStatement(sQuery);
				closeSqlConnection();

				try {
					if (connection == null) {
						connection = dataSource.getConnection();
					}
					if (noCursorFlag) {
						sQuery = connection.prepareStatement(aSqlStr);
					} else {
						if (cursorType != null) {
							sQuery = connection.prepareStatement(aSqlStr,
									cursorType, ResultSet.CONCUR_READ_ONLY);
						} else {
							sQuery = connection.prepareStatement(aSqlStr,
									DBAccess.SCROLL_TYPE,
									ResultSet.CONCUR_READ_ONLY);
						}
					}
					cat.error("doQuery2 - Retrying SQL Exception, Error: "
							+ error + ", " + sqe);
					error = 0;
					resultSet = null;

					resultSet = sQuery.executeQuery();
					setData(aRefName, resultSet);
					closeResultSet(resultSet);
					resultSet = null;
				} catch (SQLException sqe2) {
					error = sqe2.getErrorCode();
					if (error == 0) {
						error = -1;
						System.out.println("DB returned zero force rerun");
					}
					if (runs == DatabaseQuery.RETRY_COUNT) {
						cat.error("Max SQL Retries - Exception doQuery2: "
								+ aSqlStr + " Error: " + sqe2.getMessage());
						throw new Exception(
								"SQL Retry (3) Exception processing SQL: "
										+ sqe2);
					}
				}
			}
			if (error != 0) {
				throw new Exception("SQL Exception process Query2: " + sqe.getMessage());
			}
		} catch (Exception ex) {
			cat.error("Exception process Query: " + ex + " : Ref Name : "
					+ aRefName + " : The Query : " + aSqlStr);
			throw new Exception("Exception process Query: " + ex);
		} finally {
			closeResultSet(resultSet);
			resultSet = null;
			try {
				if (sQuery != null) {
					sQuery.close();
				}
			} catch (SQLException e1) {
				cat.error("SQL Exception closing Query: " + e1.getMessage());
				if (cat.isDebugEnabled()) {
					e1.printStackTrace();
				}
			} catch (Exception ex) {
				cat.error("in doQuery.. Exception: " + ex.toString());
				if (cat.isDebugEnabled()) {
					ex.printStackTrace();
				}
			}
			closeSqlConnection();
			// Do Row Count Query
			if (queryRecordCountFlag) {
				try {
					queryRecordCountFlag = false;
					// A null list makes doCountQuery run the count through the no-parameter
					// doQuery.
					doCountQuery(aSqlStr, null, false);
				} catch (Exception e) {
					e.printStackTrace();
					cat.warn("Redirecting exception to log file: ", e);
				}
				queryRecordCountFlag = true;
			}
			if (DatabaseQuery.DatabasePerf) {
				this.timerDB.setEndTime();
				cat.info("TIMER: " + this + " Database (" + aRefName
						+ ") Start: " + this.timerDB.getStartTime() + " End: "
						+ this.timerDB.getEndTime() + " Total: "
						+ this.timerDB.getTotalTime());
			}
		}
	}

	/**
	 * This method queries the Data base for the record count. 
	 * @param aSql   The generic SQL Statement.
	 * @param aParams The field parameters for the sql statement.
	 */
	public void doCountQuery(String aSql, List<DataStoreParamIntf> aParams) throws Exception {
		if (cat.isDebugEnabled()) {
			cat.debug("doCountQuery: sql= " + aSql);
			cat.debug("params: " + aParams);
		}
		String countSql = getCountSql(aSql);
		// A fixed reference name. Its metadata and DataView are removed afterwards so the next
		// count does not reuse a stale single-column layout.
		String countRef = "DatabaseAdpater_COUNT";
		DatabaseQuery countQuery = new DatabaseQuery(this.databasePoolName);
		try {
			if (aParams != null) {
				countQuery.doQuery(countRef, countSql, aParams);
			} else {
				countQuery.doQuery(countRef, countSql);
			}
			DataView countView = countQuery.getDataView(countRef);
			if (countView.getRowCount() > 0) {
				// The first column of the first row is read as text and parsed, so a non-numeric
				// value throws NumberFormatException. No rows gives a count of 0.
				queryRecordCount = new Long(countView.getFieldStr(0, 0)).longValue();
			} else {
				queryRecordCount = 0;
			}
		} finally {
			if (countQuery != null) {
				countQuery.removeMetadata(countRef);
			}
		}
	}

	/**
	 * This method queries the Data base for the record count. 
	 * @param aSql   The generic SQL Statement.
	 * @param aParams The field parameters for the sql statement.
	 * @param aListIsParams Tells whether aParams is type DataStoreParamIntf.
	 */
	public void doCountQuery(String aSql, List<Object> aParams, boolean aListIsParams) throws Exception {
		if (cat.isDebugEnabled()) {
			cat.debug("doCountQuery: sql= " + aSql);
			cat.debug("params: " + aParams);
		}
		String countSql = getCountSql(aSql);
		String countRef = "DatabaseAdpater_COUNT";
		DatabaseQuery countQuery = new DatabaseQuery(this.databasePoolName);
		try {
			if (aParams != null) {
				countQuery.doQuery(countRef, countSql, aParams, aListIsParams);
			} else {
				countQuery.doQuery(countRef, countSql);
			}
			DataView countView = countQuery.getDataView(countRef);
			if (countView.getRowCount() > 0) {
				queryRecordCount = new Long(countView.getFieldStr(0, 0)).longValue();
			} else {
				queryRecordCount = 0;
			}
		} finally {
			if (countQuery != null) {
				countQuery.removeMetadata(countRef);
			}
		}
	}

	/**
	 * Method to wrap an SQL string in a count query, dropping any ORDER BY clause.
	 * @return String  The count SQL.
	 */
	public String getCountSql(String aSql) {
		String countSql = "SELECT COUNT(*) FROM ( "	+ aSql;
		// Strip out ORDER BY clause
		int pos = countSql.indexOf(" ORDER BY ");
		// The test is pos > 0 rather than >= 0, but pos can never be 0 because the prefix is
		// always there.
		if (pos > 0) {
			countSql = countSql.substring(0, pos);
		}
		countSql = countSql + " ) CNTER";
		return countSql;
	}

	public boolean isQueryRecordCount() {
		return queryRecordCountFlag;
	}

	public void setQueryRecordCount(boolean aFlag) {
		this.queryRecordCountFlag = aFlag;
	}

	public long getQueryRecordCount() {
		return queryRecordCount;
	}

	/**
	 * Executes the specified stored procedure with the given string parameters.
	 * @param aStoredProcedureName Name of the stored procedure.
	 * @param aParams Should contain an array of values to be placed into the stored procedure
	 * in order from first value being first parameter up to last value being last parameter.
	 */
	public void doStoredProcedure(String aStoredProcedureName, String[] aParams) throws Exception {
		this.doStoredProcedure(aStoredProcedureName, aParams, false);
	}

	/**
	 * Executes the specified stored procedure or function with the given string parameters.
	 * @param aStoredProcedureName Name of the stored procedure.
	 * @param aParams Should contain an array of values to be placed into
	 * the stored procedure in order from first value being first parameter
	 * up to last value being last parameter.
	 * @param isFunction True if it is a Functiion call
	 * @return Return value if a Function call, otherwise 0 for store procedure.
	 */
	public int doStoredProcedure(String aStoredProcedureName,
			String[] aParams, boolean isFunction) throws Exception {
		if (cat.isDebugEnabled()) {
			cat.debug(this + " doStoredProcedure: " + aStoredProcedureName);
			cat.debug("params: " + aParams.toString());
		}

		CallableStatement storedProcedure = null;
		ResultSet resultSet = null;
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			// The escape form for a function puts its return value in placeholder 1, so the value
			// parameters then bind from position 2.
			String call = "{call ";
			if (isFunction) {
				call = "{? = call ";
			}
			StringBuilder buf = new StringBuilder(call);
			buf.append(aStoredProcedureName);
			buf.append("(");
			int i = 0;
			// One "?" per parameter. For example, two params give "{call NAME(?,?)}", and an empty
			// array gives "{call NAME()}".
			for (i = 0; i < aParams.length; i++) {
				if (i > 0) {
					buf.append(",");
				}
				buf.append("?");
			}
			buf.append(")");
			buf.append("}");
			storedProcedure = connection.prepareCall(buf.toString());
			int first = isFunction ? 2 : 1;
			for (i = 0; i < aParams.length; i++) {
				storedProcedure.setString(i + first, aParams[i]);
			}

			if (isFunction) {
				storedProcedure.registerOutParameter(1, java.sql.Types.NUMERIC);
			}
			storedProcedure.execute();
			// A null result is normal when the procedure returns no rows. Only a non-null result
			// set is mapped into a DataView named after the procedure.
			resultSet = storedProcedure.getResultSet();
			int returnVal = 0;
			if (isFunction) {
				// The out value is read as an int even though it is registered as NUMERIC.
				returnVal = storedProcedure.getInt(1);
			}
			if (resultSet != null) {
				setData(aStoredProcedureName, resultSet);
				resultSet.close();
				resultSet = null;
			}
			return returnVal;
		} catch (SQLException sqe) {
			cat.error("SQL Exception processing Strored Procedure: "
							+ sqe.getMessage());
			throw new Exception("SQL Exception processing Strored Procedure: "
					+ sqe.getMessage());
		} catch (Exception ex) {
			cat.error("Exception processing Strored Procedure: " + ex);
			throw new Exception("Exception processing Strored Procedure: " + ex);
		} finally {
			try {
				if (storedProcedure != null) {
					storedProcedure.close();
				}
			} catch (SQLException e1) {
				cat.error("SQL Exception closing Strored Procedure: "
						+ e1.getMessage());
			} catch (Exception ex) {
				if (cat.isDebugEnabled()) {
					cat.debug("in doStoredProcedure.. Exception: "
							+ ex.toString());
				}
			}
			// The connection is released here on success and on failure alike, unless a
			// transaction holds it open.
			closeSqlConnection();
		}
	}

	/**
	 * Executes the specified stored procedure with the given string parameters and
	 * returns the concatenated <b>XmlData</b> column of its result set.
	 * @param aStoredProcedureName Name of the stored procedure.
	 * @param aParams Should contain an array of values to be placed into the stored procedure
	 * in order from first value being first parameter up to last value being last parameter.
	 */
	public StringBuffer doStoredProcedureString(String aStoredProcedureName, String[] aParams) throws Exception {
		StringBuffer xmlData = new StringBuffer();
		if (cat.isDebugEnabled()) {
			cat.debug(this + " doStoredProcedure: " + aStoredProcedureName);
			cat.debug("params: " + aParams.toString());
		}
		CallableStatement storedProcedure = null;
		ResultSet resultSet = null;
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			String call = "{call ";
			StringBuilder buf = new StringBuilder(call);
			buf.append(aStoredProcedureName);
			buf.append("(");
			int i = 0;
			for (i = 0; i < aParams.length; i++) {
				if (i > 0) {
					buf.append(",");
				}
				buf.append("?");
			}
			buf.append(")");
			buf.append("}");
			storedProcedure = connection.prepareCall(buf.toString());
			for (i = 0; i < aParams.length; i++) {
				storedProcedure.setString(i + 1, aParams[i]);
			}
			storedProcedure.execute();
			resultSet = storedProcedure.getResultSet();
			// The result set is taken as non-null; a procedure with no result set makes this
			// throw, and the failure is rewrapped below.
			while (resultSet.next()) {
				xmlData.append(resultSet.getString("XmlData"));
			}
			return xmlData;
		} catch (SQLException sqe) {
			cat.error("SQL Exception processing Strored Procedure: "	+ sqe.getMessage());
			throw new Exception("SQL Exception processing Strored Procedure: "
					+ sqe.getMessage());
		} catch (Exception ex) {
			cat.error("Exception processing Strored Procedure: " + ex);
			throw new Exception("Exception processing Strored Procedure: " + ex);
		} finally {
			try {
				if (storedProcedure != null) {
					storedProcedure.close();
				}
			} catch (SQLException e1) {
				cat.error("SQL Exception closing Strored Procedure: " + e1.getMessage());
			} catch (Exception ex) {
				if (cat.isDebugEnabled()) {
					cat.debug("in doStoredProcedure.. Exception: " + ex.toString());
				}
			}
			closeSqlConnection();
		}
	}

	/**
	 * Executes the specified stored procedure with the given parameters and returns
	 * the concatenated <b>XmlData</b> column of the cursor in its output parameter.
	 * @param aStoredProcedureName Name of the stored procedure.
	 * @param aParams Should contain an array of values to be placed into the stored procedure
	 * in order from first value being first parameter up to last value being last parameter.
	 * @param aParamTypes Describes each parameter's DIRECTION and PARAMTYPE.
	 */
	public StringBuffer doStoredProcedureOracleString(String aStoredProcedureName, String[] aParams, DataView aParamTypes) throws Exception {
		StringBuffer xmlData = new StringBuffer();
		String outputDataType = "";
		int outputInx = 0;
		if (cat.isDebugEnabled()) {
			cat.debug(this + " doStoredProcedure: " + aStoredProcedureName);
			cat.debug("params: " + aParams.toString());
		}
		CallableStatement storedProcedure = null;
		ResultSet resultSet = null;
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			String call = "{call ";
			StringBuilder buf = new StringBuilder(call);
			buf.append(aStoredProcedureName);
			buf.append("(");
			int i = 0;
			int z = 0;
			for (i = 0; i < aParams.length; i++) {
				if (i > 0) {
					buf.append(",");
				}
				buf.append("?");
			}
			// One extra placeholder beyond the value parameters carries the output cursor.
			buf.append(",?");
			buf.append(")");
			buf.append("}");
			storedProcedure = connection.prepareCall(buf.toString());
			String direction = "";
			String paramType = "";
			// Each row of aParamTypes describes the parameter at the same index, so its rows and aParams
			// entries must line up by position. A non-IN row marks the output slot, and the last
			// such row wins.
			for (z = 0; z < aParamTypes.getRowCount(); z++) {
				direction = aParamTypes.getFieldStr(z, "DIRECTION");
				if (direction.equals("IN")) {
					paramType = aParamTypes.getFieldStr(z, "PARAMTYPE");
					if (paramType.equals("NUMERIC")) {
						// A NUMERIC value must parse as a BigDecimal, otherwise
						// NumberFormatException. Parameter types other than NUMERIC and STRING are
						// left unbound.
						storedProcedure.setBigDecimal(z + 1, new BigDecimal(aParams[z]));
					} else if (paramType.equals("STRING")) {
						storedProcedure.setString(z + 1, aParams[z]);
					}
				} else {
					outputInx = (z + 1);
					outputDataType = aParamTypes.getFieldStr(z, "PARAMTYPE");
				}
			}
			storedProcedure.execute();
			// The output parameter is read as a cursor and cast to ResultSet.
			resultSet = (ResultSet) storedProcedure.getObject(outputInx);
			while (resultSet.next()) {
				if (outputDataType.equals("CLOB")) {
					Clob cl = resultSet.getClob("XmlData");
					// A CLOB is read as one substring from position 1, the 1-based start. Its
					// length is cast to int.
					xmlData.append(cl.getSubString(1, (int) cl.length()));
				} else {
					xmlData.append(resultSet.getString("XmlData"));
				}
			}
			return xmlData;
		} catch (SQLException sqe) {
			cat.error("SQL Exception processing Strored Procedure: " +sqe.getMessage());
			throw new Exception("SQL Exception processing Strored Procedure: " +sqe.getMessage());
		} catch (Exception ex) {
			cat.error("Exception processing Strored Procedure: " + ex);
			throw new Exception("Exception processing Strored Procedure: " + ex);
		} finally {
			try {
				if (storedProcedure != null) {
					storedProcedure.close();
				}
			} catch (SQLException e1) {
				cat.error("SQL Exception closing Strored Procedure: "+ e1.getMessage());
			} catch (Exception ex) {
				if (cat.isDebugEnabled()) {
					cat.debug("in doStoredProcedure.. Exception: " + ex.toString());
				}
			}
			closeSqlConnection();
		}
	}

	/** 
	 * This will start a new Database transaction.
	 */
	public void doTransaction() throws SQLException {
		if (connection == null) {
			connection = dataSource.getConnection();
		}
		connection.setAutoCommit(false);
		openTxnsCount++;
		// The outermost transaction resets the commit mark, so a rollback request from an earlier,
		// finished transaction does not carry over.
		if (openTxnsCount == 1) {
			multipleCommitsFlag = true;
		}
	}

	/** 
	 * Will commit the transaction
	 */
	public void doCommit(boolean aCommit) throws SQLException {
		openTxnsCount--;
		if (connection == null) {
			return;
		}
		// Inner levels only record a rollback request and return. The connection stays open for
		// the outer level.
		if (openTxnsCount > 0) {
			// a rollback in a nested transaction forces a rollback at the outermost commit
			if (!aCommit) {
				multipleCommitsFlag = aCommit;
			}
			return;
		}
		try {
			// Issue the commit
			if (multipleCommitsFlag == false) {
				if (cat.isDebugEnabled()) {
					cat.debug(this + " " + connection + " doCommit: calling connection.rollback ()");
				}
				connection.rollback();
			} else if (aCommit) {
				if (cat.isDebugEnabled()) {
					cat.debug(this + " " + connection + " doCommit: calling connection.commit ()");
				}
				connection.commit();
			} else {
				if (cat.isDebugEnabled()) {
					cat.debug(this + " " + connection + " doCommit: calling connection.rollback ()");
				}
				connection.rollback();
			}
		} catch (NullPointerException npe) {
			cat.error(this + " " + connection +	" doCommit: failed " + aCommit);
		} finally {
			// Issue the close now
			try {
				if (connection != null) {
					// Autocommit is turned back on before the connection goes back to the pool, so
					// the next borrower does not inherit a transaction.
					connection.setAutoCommit(true);
					connection.close();
					connection = null;
				}
			} catch (Exception e) {
				// If resetting or closing fails, closeSqlConnection makes a second attempt that
				// rolls back and drops the field.
				closeSqlConnection();
				e.printStackTrace();
				cat.error("Error doCommit can't close the Connection="+ e);
			}
		}
	}

	/**
	 * Reads the SQL statement from the file and issues it to the database.
	 *
	 * @param aFile - File containing the sql statement text
	 * @return the number of updated rows, or -1 on error.
	 */
	public int doSQLFromFile(File aFile) throws Exception {
		String sql = "";
		int iRetval = -1;
		try {
			sql = loadFileToString(aFile);

			iRetval = doSQL(sql);

		} catch (Exception e) {
			e.printStackTrace();
			cat.error("Error loading file = " + aFile.toString()+ " in doSQLFromFile(), exception=" + e);
		}

		return iRetval;
	}

	/**
	 * Each line is followed by "\n", including the last one. The reader is closed only when all
	 * lines were read without error.
	 */
	protected String loadFileToString(File aFile) throws IOException {
		// Reads the file line by line into a string builder
		StringBuilder templateString = new StringBuilder();
		FileReader fr = null;
		BufferedReader br = null;
		fr = new FileReader(aFile);
		br = new BufferedReader(fr);
		String line = "";
		while ((line = br.readLine()) != null) {
			templateString.append(line);
			templateString.append("\n");
		}
		if (br != null) br.close();
		if (fr != null) fr.close();
		return templateString.toString();
	}

	/** 
	 * Simple SQL Command Update/Insert/Delete.
	 * @param aSqlStr the SQL statement.
	 * @return count of the number of updated rows.
	 */
	public int doSQL(String aSqlStr) throws Exception {
		if (cat.isDebugEnabled()) {
			cat.debug(this + " " + connection + " doSQL: sql= " + aSqlStr);
		}
		PreparedStatement statement = null;
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			statement = connection.prepareStatement(aSqlStr);
			return statement.executeUpdate();
		} catch (SQLException sqe) {
			if (!turnOffLog) {
				cat.error("SQL Exception doSQL: " + aSqlStr + " Error: " + sqe.getMessage());
			}
			int error = sqe.getErrorCode();
			if (dbAccess.isSQLRetryError(error) || error == 0) {
				closePreparedStatement(statement);
				closeSqlConnection();
				try {
					if (connection == null) {
						connection = dataSource.getConnection();
					}
					statement = connection.prepareStatement(aSqlStr);
					return statement.executeUpdate();
				} catch (SQLException sqe2) {
					cat.error("SQL Exception doSQL(2): " + aSqlStr + " Error: " + sqe.getMessage());
				}

			}
			throw new Exception("SQL Exception processing SQL: "+ sqe.getMessage(), sqe);
		} catch (Exception ex) {
			if (!turnOffLog) {	
				cat.error("Exception processing SQL: " + ex.getMessage()+ logDbParams(aSqlStr, null));
			}
			throw new Exception("Exception processing SQL: " + ex.getMessage());
		} finally {
			closePreparedStatement(statement);
			closeSqlConnection();
		}
	}

	/** 
	 * Simple SQL Command Update/Insert/Delete.
	 * @param aSqlStr the SQL statement.
	 * @return int  1 if the first result is a ResultSet object;
	 * 0 if the first result is an update count or there is no result.
	 */
	public int doSQLStatement(String aSqlStr) throws Exception {
		if (cat.isDebugEnabled()) {
			cat.debug(this + " " + connection + " doSQLStatement: sql= " + aSqlStr);
		}
		Statement statement = null;
		boolean hasResultSet;
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			statement = connection.createStatement();
			hasResultSet = statement.execute(aSqlStr);
			if (cat.isDebugEnabled()) {
				cat.debug("execute statement returned="+ hasResultSet);	
			}
			return (hasResultSet) ? 1 : 0;
		} catch (SQLException sqe) {
			cat.error("SQL Exception doSQL: " + aSqlStr + " Error: " + sqe.getMessage());
			int error = sqe.getErrorCode();
			if (dbAccess.isSQLRetryError(error) || error == 0) {
				closeStatement(statement);
				closeSqlConnection();
				try {
					if (connection == null) {
						connection = dataSource.getConnection();
					}
					statement = connection.createStatement();
					hasResultSet = statement.execute(aSqlStr);
					return (hasResultSet) ? 1 : 0;
				} catch (SQLException sqe2) {
					cat.error("SQL Exception doSQL(2): " + aSqlStr + " Error: " + sqe.getMessage());
				}
			}
			throw new Exception("SQL Exception processing SQL: "+ sqe.getMessage());
		} catch (Exception ex) {
			cat.error("Exception processing SQL: " + ex.getMessage());
			throw new Exception("Exception processing SQL: " + ex.getMessage());
		} finally {
			closeStatement(statement);
			closeSqlConnection();
		}
	}

	/** 
	 * Simple SQL Command Update/Insert/Delete.
	 * @param aSqlStr the SQL.
	 * @param aParams the parameters for the statement placeholders.
	 * @return count of the number of updated rows.
	 */
	public int doSQL(String aSqlStr, List<DataStoreParamIntf> aParams) throws Exception {
		if (cat.isDebugEnabled()) {
			cat.debug("doSQL: " + aSqlStr);
			cat.debug("params: " + aParams);
		}
		int i = 0;
		int x = 0;
		PreparedStatement statement = null;
		Object value = null;
		int iNumRows = 0;

		// The debug dump reads param.getName() even when param is null, so a null entry throws
		// while debug logging is on.
		if (cat.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder();
			buf.append("doSQL: aSqlStr = " + aSqlStr);
			for (x = 0; x < aParams.size(); x++) {
				DataStoreParamIntf param = aParams.get(x);
				value = (param == null) ? null : param.getValue();
				buf.append("\nparam[" + x + "] name="	+ param.getName())
						.append(" position=" + param.getPosition())
						.append(" value=" + value);
				if (value != null) {
					buf.append(" type="	+ value.getClass().getName());
				}
			}
			if (cat.isDebugEnabled()) {
				cat.debug(buf.toString());
			}
		}
		String errmsg = null;
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			statement = connection.prepareStatement(aSqlStr);

			DataStoreParamIntf parm = null;
			Iterator<DataStoreParamIntf> it = aParams.iterator();
			while (it.hasNext()) {
				parm = it.next();
				if (parm.isUse()) {
					i++;
					if (cat.isDebugEnabled()) {
						cat.debug("doSQL: name=" + parm.getName());
					}
					errmsg = "processing param[" + (i - 1) + "] = " + parm.getValue();
					dbAccess.setParam(statement, parm.getSqlDataType(),	parm.getValue(), i);
				}
			}
			errmsg = "executing query";
			iNumRows = statement.executeUpdate();
		} catch (SQLException sqe) {
			String msg = "SQL Exception " + errmsg + ": " + sqe;
			if (!turnOffLog) {
				cat.error(msg);
				cat.error(logDbParams(aSqlStr, aParams));
			}
			if (cat.isDebugEnabled()) {
				sqe.printStackTrace(System.err);
			}
			cat.error("SQL Exception doSQL: " + aSqlStr  + " Error: " + sqe.getMessage());

			int error = sqe.getErrorCode();
			int runs = 0;
			while (dbAccess.isSQLRetryError(error) || (runs == 0 && error == 0)) {
				runs++;
				if (runs > 2) {
					try {
						java.lang.Thread.sleep(DatabaseQuery.RETRY_SLEEP);
					} catch (Exception ee) { // do nothing
					}
				}
				// Cleared before the attempt, so success leaves error at 0 and the loop stops.
				error = 0;
				closePreparedStatement(statement);
				closeSqlConnection();
				try {
					if (connection == null) {
						connection = dataSource.getConnection();
					}
					statement = connection.prepareStatement(aSqlStr);

					DataStoreParamIntf parm = null;
					Iterator<DataStoreParamIntf> it = aParams.iterator();
					i = 0;
					while (it.hasNext()) {
						parm = it.next();
						if (parm.isUse()) {
							i++;
							dbAccess.setParam(statement, parm.getSqlDataType(),	parm.getValue(), i);
						}
					}
					iNumRows = statement.executeUpdate();
				} catch (SQLException sqe2) {
					error = sqe2.getErrorCode();
					if (error == 0) {
						error = -1;
						System.out.println("DB returned zero force rerun");
					}
					if (runs == DatabaseQuery.RETRY_COUNT) {
						if (!turnOffLog) {
							cat.error("SQL Exception doSQL(2): " + aSqlStr + " Error: " + sqe.getMessage());
						}
						throw new Exception(msg);
					}
				}
			}
			if (error != 0) {
				throw new Exception(msg);
			}
		} catch (Exception ex) {
			String msg = "Exception " + errmsg + ": " + ex;
			if (!turnOffLog) {
				cat.error(msg);
				cat.error(logDbParams(aSqlStr, aParams));
			}
			if (cat.isDebugEnabled()) {
				ex.printStackTrace(System.err);
			}
			throw new Exception(msg);
		} finally {
			closePreparedStatement(statement);
			closeSqlConnection();
		}
		// Holds the row count from whichever attempt succeeded.
		return iNumRows;
	}

	/** 
	 * Simple SQL Command Update/Insert/Delete.
	 * @param aSqlStr the SQL.
	 * @param aParams the parameters for the statement placeholders.
	 * @param aListIsParams Tells whether aParams is type DataStoreParamIntf.
	 * @return int  count of rows inserted/updated.
	 */
	public int doSQL(String aSqlStr, List<Object> aParams,	boolean aListIsParams) throws Exception {
		List<DataStoreParamIntf> dsParams = null;
		if (aListIsParams) {
			dsParams = new ArrayList<DataStoreParamIntf>();
			for (int i = 0; i < aParams.size(); i++) {
				dsParams.add((DataStoreParamIntf) aParams.get(i));
			}
			return doSQL(aSqlStr, dsParams);
		}

		if (cat.isDebugEnabled()) {
			cat.debug("doSQL: " + aSqlStr);
			cat.debug("params: " + aParams);
		}
		PreparedStatement statement = null;
		int iNumRows = 0;
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			statement = connection.prepareStatement(aSqlStr);

			Iterator<Object> it = aParams.iterator();
			Object param = null;
			int i = 1;
			while (it.hasNext()) {
				param = it.next();
				// A null is first bound with setObject. If the driver rejects that, it is bound as
				// an empty string instead.
				if (param == null) { // null values use setObject, falling back to an empty string
					try {
						statement.setObject(i, param);
					} catch (Exception e) {
						statement.setObject(i, "");
					}
				} else if (param instanceof Date) {
					statement.setDate(i, (Date) param);
				} else if (param instanceof java.util.Date) {
					statement.setDate(i, new Date(((java.util.Date) param).getTime()));
				} else {
					statement.setObject(i, param);
				}
				i++;
			}
			iNumRows = statement.executeUpdate();
		} catch (SQLException sqe) {
			if (!turnOffLog) {
				if (aListIsParams) {
					cat.error("SQL Exception Error: " + sqe + " : "	+ logDbParams(aSqlStr, dsParams));
				} else {
					cat.error("SQL Exception Error: " + sqe + " : "	+ logParams(aSqlStr, aParams));
				}
			}
			int error = sqe.getErrorCode();
			int runs = 0;
			while (dbAccess.isSQLRetryError(error) || (runs == 0 && error == 0)) {
				runs++;
				if (runs > 2) {
					try {
						java.lang.Thread.sleep(DatabaseQuery.RETRY_SLEEP);
					} catch (Exception ee) { // do nothing
					}
				}
				error = 0;
				closeStatement(statement);
				closeSqlConnection();
				try {
					if (connection == null) {
						connection = dataSource.getConnection();
					}
					statement = connection.prepareStatement(aSqlStr);

					Iterator<Object> it = aParams.iterator();
					Object param = null;
					int i = 1;
					while (it.hasNext()) {
						param = it.next();
						// The retry binds nulls straight through setObject, without the
						// empty-string fallback.
						if (param instanceof Date) {
							statement.setDate(i, (Date) param);
						} else if (param instanceof java.util.Date) {
							statement.setDate(i, new Date(((java.util.Date) param).getTime()));
						} else {
							statement.setObject(i, param);
						}
						i++;
					}
					iNumRows = statement.executeUpdate();
				} catch (SQLException sqe2) {
					error = sqe2.getErrorCode();
					if (error == 0) {
						error = -1;
						System.out.println("DB returned zero force rerun");
					}
					if (runs == DatabaseQuery.RETRY_COUNT) {
						if (!turnOffLog) {
							cat.error("SQL Exception doSQL(2): " + aSqlStr + " Error: "	+ sqe.getMessage());
						}
						throw new Exception("SQL Exception processing SQL: " + sqe2);
					}
				}
			}
			if (error != 0) {
				throw new Exception("SQL Exception processing SQL: " + sqe);
			}
		} catch (Exception ex) {
			if (!turnOffLog) {
				if (aListIsParams) {
					cat.error("Exception processing Error: " + ex + " : " + logDbParams(aSqlStr, dsParams));
				} else {
					cat.error("Exception processing Error: " + ex + " : "+ logParams(aSqlStr, aParams));
				}
			}
			throw new Exception("Exception processing SQL: " + ex);
		} finally {
			closePreparedStatement(statement);
			closeSqlConnection();
		}
		return iNumRows;
	}

	/** 
	 * Queues up the SQL Command
	 * @param aSqlStr the SQL statement.
	 */
	public void addBatch(String aSqlStr) {
		if (batchSqlList == null) {
			batchSqlList = new ArrayList<String>();
		}
		batchSqlList.add(aSqlStr);
	}

	/** 
	 * Clears out the SQL Command BATCH
	 */
	public void clearBatch() {
		if (batchSqlList != null) {
			batchSqlList.clear();
		}
	}

	/** 
	 * Executes the SQL Batch command
	 */
	public int[] doBatch() throws Exception {
		Statement statement = null;
		int[] numRows = null;
		if (batchSqlList == null) {
			return numRows;
		}

		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			statement = connection.createStatement();
			for (int i = 0; i < batchSqlList.size(); i++) {
				statement.addBatch(batchSqlList.get(i));
			}
			numRows = statement.executeBatch();
			statement.clearBatch();
		} catch (SQLException sqe) {
			// Only an error the access object classes as retryable is retried, as rows sent
			// before another error may be committed already.
			if (!dbAccess.isSQLRetryError(sqe.getErrorCode())) {
				throw new Exception("SQL Exception processing BATCH: " + sqe.getMessage());
			}
			int runs = 0;
			// Up to 10 attempts with no pause. Setting runs to 10 after a success ends the loop.
			while (runs < DatabaseQuery.RETRY_COUNT) {
				runs++;

				closeStatement(statement);
				closeSqlConnection();
				try {
					if (dataSource == null) {
						throw new Exception(
								"DataSource is null - undefined");
					}
					if (connection == null) {
						connection = dataSource.getConnection();
					}
					statement = connection.createStatement();
					for (int i = 0; i < batchSqlList.size(); i++) {
						statement.addBatch(batchSqlList.get(i));
					}
					numRows = statement.executeBatch();
					statement.clearBatch();
					runs = DatabaseQuery.RETRY_COUNT;
				} catch (SQLException sqe2) {
					if (runs == DatabaseQuery.RETRY_COUNT) {
						cat.error("(2) - SQL Exception doBatch: Error: "
										+ sqe2.getMessage());
						sqe2.printStackTrace();
						throw new Exception(
								"SQL Exception processing BATCH: "
										+ sqe2.getMessage());
					}
				} catch (Exception ex2) {
					cat.error("(2) - Exception processing BATCH Error: "
							+ ex2.getMessage());
					ex2.printStackTrace();
					throw new Exception("Exception processing BATCH: "
							+ ex2.getMessage());
				}
			}
		} catch (Exception ex) {
			cat.error("Exception processing BATCH Error: " + ex.getMessage());
			throw new Exception("Exception processing BATCH: "
					+ ex.getMessage());
		} finally {
			closeStatement(statement);
			closeSqlConnection();
			clearBatch();
		}
		return numRows;
	}

	/** 
	 * Executes the SQL Batch command
	 * @param aSqlStr the SQL statement.
	 * @param aFields the param fields.
	 * @param aParams the values.
	 * @return int[] the rows processed
	 */
	public int[] doBatchSQL(String aSqlStr,	List<DataStoreParamIntf> aFields,
			List<Map<String, Object>> aParams) throws Exception {
		PreparedStatement statement = null;
		int[] numRows = null;
		DataStoreParamIntf pField = null;
		Map<String, Object> row = null;
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			statement = connection.prepareStatement(aSqlStr);
			for (int z = 0; z < aParams.size(); z++) {
				int i = 1;
				for (int q = 0; q < aFields.size(); q++) {
					pField = aFields.get(q);
					row = aParams.get(z);
					setBatchParam(statement, pField, row.get(pField.getName()), i);
					i++;
				}
				statement.addBatch();
			}
			numRows = statement.executeBatch();
			statement.clearBatch();
		} catch (SQLException sqe) {
			// statement is null when prepareStatement failed; the retries below prepare it again.
			if (statement != null) {
				statement.clearBatch();
			}
			int error = sqe.getErrorCode();
			if (!dbAccess.isSQLRetryError(error)) {
				cat.error("SQL Exception doSQL: " + aSqlStr	+ " Error: " + sqe + aParams);
				throw new Exception("SQL Exception processing SQL: " + sqe);
			}
			int runs = 0;
			// After a success runs is set to 10, which leaves the loop and keeps error at 0.
			while (runs < DatabaseQuery.RETRY_COUNT) {
				runs++;
				if (runs > 2) {
					try {
						java.lang.Thread.sleep(DatabaseQuery.RETRY_SLEEP);
					} catch (Exception ee) { // do nothing
					}
				}
				error = 0;

				closeStatement(statement);
				closeSqlConnection();
				try {
					if (connection == null) {
						connection = dataSource.getConnection();
					}
					statement = connection.prepareStatement(aSqlStr);
					for (int z = 0; z < aParams.size(); z++) {
						int i = 1;
						for (int q = 0; q < aFields.size(); q++) {
							pField = aFields.get(q);
							row = aParams.get(z);
							// Bound as in the first pass, so timestamps keep their time of day.
							setBatchParam(statement, pField, row.get(pField.getName()), i);
							i++;
						}
						statement.addBatch();
					}

					numRows = statement.executeBatch();
					statement.clearBatch();
					runs = DatabaseQuery.RETRY_COUNT;
				} catch (SQLException sqe2) {
					error = sqe2.getErrorCode();
					if (runs == DatabaseQuery.RETRY_COUNT) {
						cat.error("SQL Exception doSQL(2): " + aSqlStr	+ " Error: " + sqe.getMessage());
						throw new Exception("SQL Exception processing SQL: " + sqe2);
					}
				}
			}
			if (error != 0) {
				throw new Exception("SQL Exception processing SQL: " + sqe);
			}
		} catch (Exception ex) {
			cat.error("Exception processing SQL: " + aSqlStr + " Error: " + ex);
			throw new Exception("Exception processing SQL: " + ex);
		} finally {
			closePreparedStatement(statement);
			closeSqlConnection();
		}
		return numRows;
	}

	/**
	 * Binds one value of a doBatchSQL row by its class.
	 */
	private void setBatchParam(PreparedStatement aStatement, DataStoreParamIntf aField, Object aValue, int aPosition) throws SQLException {
		if (aValue == null) { 
			// null values use setObject, falling back to an empty string
			try {
				aStatement.setObject(aPosition, aValue);
			} catch (Exception e) {
				aStatement.setObject(aPosition, "");
			}
		} else if (aValue instanceof Timestamp) {
			aStatement.setTimestamp(aPosition, (Timestamp) aValue);
		} else if (aValue instanceof Date) {
			aStatement.setDate(aPosition, (Date) aValue);
		} else if (aValue instanceof java.util.Date) {
			dbAccess.setParam(aStatement, aField.getSqlDataType(),aValue, aPosition);
		} else if (aValue instanceof Long) {
			aStatement.setLong(aPosition,((Long) aValue).longValue());
		} else {
			aStatement.setObject(aPosition, aValue);
		}
	}

	/**
	 * Used for batch processing. This will set this specific parameters in the prepared sql statement
	 * <br>An inner loop over a list of params. It loops by the number of rows.
	 * @param aSqlStr the SQL statement.
	 * @param aNumberRows the number of rows to process.
	 * @param aParams the DataStoreParams.
	 */
	public int[] doBatch(String aSqlStr, int aNumberRows, List<DataStoreParamIntf> aParams) throws Exception {
		PreparedStatement statement = null;
		int[] numRows = null;
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			if (cat.isDebugEnabled()) {
				cat.debug("doBatch: " + aSqlStr);
			}

			statement = connection.prepareStatement(aSqlStr);
			DataStoreParamIntf parm = null;
			for (int num = 0; num < aNumberRows; num++) {
				// This loop gets each row
				int x = 0;
				for (int i = 0; i < aParams.size(); i++) {
					if (cat.isDebugEnabled()) {
						cat.debug("doBatch:  " + num + " " + i);
					}
					// get each column parameter
					parm = aParams.get(i);
					if (parm.isUse()) {
						x++;
						if (cat.isDebugEnabled()) {
							cat.debug("doBatch:  " + num + " " + i + " - "
									+ parm.getValue(num));
						}
						dbAccess.setParam(statement, parm.getSqlDataType(),
								parm.getValue(num), x);
					}
					if (cat.isDebugEnabled()) {
						cat.debug("doBatch: done " + num + " " + i);
					}
				}
				statement.addBatch();
			}
			numRows = statement.executeBatch();
			statement.clearBatch();
		} catch (SQLException sqe) {
			// As in doBatch(), only a retryable error is retried.
			if (!dbAccess.isSQLRetryError(sqe.getErrorCode())) {
				throw new Exception("SQL Exception processing BATCH: " + sqe.getMessage());
			}
			int runs = 0;
			// This overload allows 5 attempts instead of 10, with no pause between them.
			while (runs < 5) {
				runs++;

				closeStatement(statement);
				closeSqlConnection();
				try {
					if (dataSource == null) {
						throw new Exception(
								"DataSource is null - undefined");
					}
					if (connection == null) {
						connection = dataSource.getConnection();
					}
					statement = connection.prepareStatement(aSqlStr);

					DataStoreParamIntf parm = null;
					for (int num = 0; num < aNumberRows; num++) {
						// This loop gets each row
						int x = 0;
						for (int i = 0; i < aParams.size(); i++) {
							// get each column parameter
							parm = aParams.get(i);
							if (parm.isUse()) {
								x++;
								dbAccess.setParam(statement, parm
										.getSqlDataType(), parm
										.getValue(num), x);
							}
						}
						statement.addBatch();
					}
					numRows = statement.executeBatch();
					statement.clearBatch();
					runs = 5;
				} catch (SQLException sqe2) {
					if (runs == 5) {
						cat.error("SQL Exception doBatch: Error: " + 
										sqe2.getMessage());
						sqe2.printStackTrace();
						throw new Exception("SQL Exception processing BATCH: "	+ sqe2.getMessage());
					}
				} catch (Exception ex2) {
					cat.error("(2) - Exception processing BATCH Error: "+ ex2.getMessage());
					ex2.printStackTrace();
					throw new Exception("Exception processing BATCH: "+ ex2.getMessage());
				}
			}
		} catch (Exception ex) {
			cat.error("Exception processing BATCH Error: " + ex.getMessage());
			throw new Exception("Exception processing BATCH: " + ex.getMessage());
		} finally {
			closePreparedStatement(statement);
			closeSqlConnection();
		}
		return numRows;
	}

	/**
	 * Runs the prepared sql statement once per row instead of as a batch.
	 * <br>An inner loop over a list of params. It loops by the number of rows.
	 * @param aSqlStr the SQL statement.
	 * @param aNumberRows the number of rows to process.
	 * @param aParams the DataStoreParams.
	 */
	public int[] doFakeBatch(String aSqlStr, int aNumberRows, List<DataStoreParamIntf> aParams) throws Exception {
		PreparedStatement statement = null;
		int[] numRows = new int[aNumberRows];
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			if (cat.isDebugEnabled()) {
				cat.debug("doBatch: " + aSqlStr);
			}

			statement = connection.prepareStatement(aSqlStr);
			DataStoreParamIntf parm = null;
			for (int num = 0; num < aNumberRows; num++) {
				// This loop gets each row
				int x = 0;
				for (int i = 0; i < aParams.size(); i++) {
					// get each column parameter
					parm = aParams.get(i);
					if (parm.isUse()) {
						x++;
						dbAccess.setParam(statement, parm.getSqlDataType(),parm.getValue(num), x);
					}
				}
				numRows[num] = statement.executeUpdate();
			}
		} catch (SQLException sqe) {
			cat.error("SQL Exception doBatch: Error: " + sqe.getMessage());
			throw new Exception("SQL Exception processing BATCH: "+ sqe.getMessage());
		} catch (Exception ex) {
			cat.error("Exception processing BATCH Error: " + ex.getMessage());
			throw new Exception("Exception processing BATCH: "	+ ex.getMessage());
		} finally {
			closePreparedStatement(statement);
			closeSqlConnection();
		}
		return numRows;
	}

	/**
	 * Set the Specific Prepared Statement Param Type
	 * @param aStatement The selected Prepared statement the param is used for.
	 * @param aType The java.sql.Types that identifies the data type of the parameter.
	 * @param aValue  The parameter value.
	 * @param aPosition  The position of the parameter in the prepared statement.
	 */
	public void setParam2(PreparedStatement aStatement, int aType,
			Object aValue, int aPosition) throws SQLException {

		java.util.Date tmpDate = null;
		int type = 0;
		if (aValue == null) {
			type = Types.NULL;
		} else {
			type = aType;
		}

		switch (type) {
		case Types.BIT:
			aStatement.setBoolean(aPosition, ((Boolean) aValue).booleanValue());
			break;
		case Types.BIGINT:
			aStatement.setLong(aPosition, ((Long) aValue).longValue());
			break;
		case Types.VARBINARY:
			aStatement.setBytes(aPosition, (byte[]) aValue);
			break;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR: // MySQL reports TEXT columns as LONGVARCHAR
			aStatement.setString(aPosition, (String) aValue);
			break;
		case Types.NULL:
			aStatement.setNull(aPosition, aType);
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			if (aValue instanceof Integer) {
				aStatement.setInt(aPosition, ((Integer) aValue).intValue());
			} else if (aValue instanceof Long) {
				aStatement.setLong(aPosition, ((Long) aValue).longValue());
			} else if (aValue instanceof Double) {
				aStatement.setDouble(aPosition, ((Double) aValue).doubleValue());
			} else {
				// Any other NUMERIC value is taken as a BigDecimal and sent as a double, so
				// precision beyond a double is lost.
				aStatement.setDouble(aPosition, ((BigDecimal) aValue).doubleValue());
			}
			break;
		case Types.INTEGER:
			aStatement.setInt(aPosition, ((Integer) aValue).intValue());
			break;
		case Types.FLOAT:
			aStatement.setFloat(aPosition, ((Float) aValue).floatValue());
			break;
		case Types.DOUBLE:
			aStatement.setDouble(aPosition, ((Double) aValue).doubleValue());
			break;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			tmpDate = (java.util.Date) aValue;
			// DATE and TIME are also sent as timestamps, keeping the full milliseconds of the
			// value.
			aStatement.setTimestamp(aPosition, new java.sql.Timestamp(tmpDate.getTime()));
			break;
		default:
			aStatement.setObject(aPosition, aValue);
			break;
		}
		return;
	}

	/** 
	 * Thread Synchronized method for setting MetaData into common MetaData table
	 */
	public synchronized void setMetadata(String aRefName,
			MetadataIntf aMetadata) {
		metaCache.put(aRefName, aMetadata);
	}

	/** 
	 * Thread Synchronized method for removing MetaData from common MetaData table
	 * This forces the metadata to be reloaded from the database
	 */
	public synchronized void removeMetadata(String aRefName) {
		viewCache.remove(aRefName);
		metaCache.remove(aRefName);
	}

	/** 
	 * Method to clean up all the referenced objects.
	 */
	public void cleanUp() {
		if (viewCache != null) {
			viewCache.clear();
		}
		viewCache = null;
		dataSourceMgr = null;
		dataSource = null;
		dbAccess = null;
		connection = null;
	}

	/** 
	 * Thread Synchronized method for getting a copy of the MetaData from common MetaData table
	 */
	public synchronized MetadataIntf getMetadata(String aRefName) {
		MetadataIntf mdi = metaCache.get(aRefName);
		if (mdi == null) {
			return null;
		}

		// A clone is returned so a DataView built from it cannot change the shared entry.
		return (MetadataIntf) mdi.clone();
	}

	/** 
	 * This method will extract the data from the result set for the specific query 
	 * that was executed. Maintains a series of data elements from the search defined 
	 * under the ref name. It will load metadata from hashtable if it exists otherwise
	 * create and add to hashtable using refname as key.
	 * @param aRefName  The name of the query so we can pick up the proper Metadata from the DB.
	 * @param aResultSet  The Result set of the current Query.
	 * @return int  the count returned by the database access object, or -1 if the
	 * result set is null.
	 */
	public int setData(String aRefName, ResultSet aResultSet) {
		queryRecordCount = 0;
		if (aResultSet == null) {
			cat.error("Result set invalid");
			return -1;
		}

		DataView storage = viewCache.get(aRefName);
		if (storage == null) {
			MetadataIntf metaDB = getMetadata(aRefName);
			if (metaDB == null) {
				metaDB = dbAccess.loadMetaData(aRefName, aResultSet, trimFlag);
				setMetadata(aRefName, metaDB);
			}

			storage = new DataView(metaDB);
			viewCache.put(aRefName, storage);
		} else if (clearDataSw) {
			// Clearing happens only on reuse. A new DataView starts empty anyway.
			storage.clearTableData();
		}

		if (dataMapFlag) {
			dbAccess.setDataType(dataMapTypeStringFlag, dateFormat);
		}
		if (this.noCursorFlag) {
			dbAccess.setNoCursorFlag(true);
		}
		// New rows are appended after the existing row count, which is zero when clearing is on.
		int cnt = dbAccess.setData(aResultSet, storage, storage.getRowCount(),
				startRange, maxRows, dataMapFlag);
		// The no-cursor flag is reset on the shared access object after every read, so it does not
		// leak into the next caller.
		dbAccess.setNoCursorFlag(false);
		return cnt;
	}

	/** 
	 * This method will extract the Object reference for the specific query data that was executed.
	 * @param aRefName  The name of the query so we can pick up the proper Metadata from the DB.
	 * @return DataView The DataView Object for the specified Data for the Query
	 */
	public DataView getDataView(String aRefName) {
		return viewCache.get(aRefName);
	}

	/** 
	 * This method returns the Data for the query in XML format.
	 * If no data exists for the query an empty root tag is returned.
	 * @param aRefName  The name of the query so we can pick up the proper Metadata from the DB.
	 * @param aRootTag The Root tag used in the XML.
	 * @param aRowTag  The Row tag information used in the XML.
	 * @return String containing the Query listing for the defined query
	 */
	public String getXmlData(String aRefName, String aRootTag, String aRowTag) {
		DataView storage = viewCache.get(aRefName);
		if (storage == null) {
			StringBuilder buf = new StringBuilder("<");
			buf.append(aRootTag).append("/>\n");
			return buf.toString();
		}

		return storage.getXmlData(aRootTag, aRowTag);
	}

	/** 
	 * This method returns the Data for the query in XML format,
	 * or an empty string if no data exists for the query.
	 *
	 * @param aRefName  The name of the query so we can pick up the proper Metadata from the DB.
	 * @param aRowTag  The Row tag information used in the XML.
	 * @return String containing the Query listing for the defined query
	 */
	public String getXmlData(String aRefName, String aRowTag) {
		DataView storage = viewCache.get(aRefName);
		return ((storage != null) ? storage.getXmlData(aRowTag) : "");
	}

	/** 
	 * This method returns the Data for the query in XML format,
	 * or an empty string if no data exists for the query.
	 *
	 * @param aRefName  The name of the query so we can pick up the proper Metadata from the DB.
	 */
	public String getXmlData(String aRefName) {
		DataView storage = viewCache.get(aRefName);
		return ((storage != null) ? storage.getXmlData() : "");
	}

	/** 
	 * Setting the select range to query the DB data.
	 * @param aStartRow The specific start row to read.
	 * @param aMaxRows The maximum number of rows to read.
	 */
	public void setQueryRange(int aStartRow, int aMaxRows) {
		startRange = aStartRow;
		maxRows = aMaxRows;
	}

	/**
	 * Get the start Range
	 * 
	 */
	public int getStartRange() {
		return startRange;
	}

	/** 
	 * For resetting the range to know about the entire database query resultset.
	 */
	public void resetQueryRange() {
		startRange = 0;
		maxRows = 0;
	}

	public int getDefError() {
		return DatabaseQuery.DEF_ERROR_CODE;
	}

	/** 
	 * This method will execute the sqlstatement if no data exists yet for the reference name.
	 *
	 * @param aRefName  The name of the query so we can pick up the proper Metadata from the DB.
	 * @param aSql  The user defined sql string  
	 */
	public void createMetadata(String aRefName, String aSql) throws Exception {
		DataView storage = viewCache.get(aRefName);
		if (storage == null) {
			// if metadata did not exist then create it by running the query
			doQuery(aRefName, aSql);
		}
	}

	/** 
	 * This method will get a collection of DataStore Parameters for DB metadata field types.
	 * Primary key parameters are moved to the end of the list.
	 * 
	 * @param aRefName  The name of the query so we can pick up the proper Metadata from the DB.
	 */
	public List<DataStoreParamIntf> getDBParams(String aRefName) {
		List<DataStoreParamIntf> dbList = new ArrayList<DataStoreParamIntf>();
		MetadataIntf metaDB = getMetadata(aRefName);
		if (metaDB != null) {
			for (int i = 0; i < metaDB.getNumberFields(); i++) {
				TypeBaseIntf type = metaDB.getTypeBase(i);
				// Create DB param objects
				DataStoreParamIntf dbParam = type.createDBParam();
				dbList.add(dbParam);
			}
		} else {
			if (cat.isDebugEnabled()) {
				cat.debug("No metadata found for: " + aRefName);
			}
		}
		List<String> primaryKeys = dbAccess.getPrimaryKeys(dataSource, aRefName);
		DataStoreParamIntf param = null;
		String colName;
		boolean hasPrimaryKeys = false;
		for (int i = 0; i < primaryKeys.size(); i++) {
			hasPrimaryKeys = true;
			colName = primaryKeys.get(i);
			for (int x = 0; x < dbList.size(); x++) {
				param = dbList.get(x);
				if (colName.equals(param.getName())) {
					param.setPrimaryKey(true);
					// Removing and re-adding during the inner loop is safe only because of the
					// break that follows.
					dbList.remove(x);
					dbList.add(param);
					break;
				}
			}
		}
		// Set the positions on the new collection order
		if (hasPrimaryKeys) {
			for (int x = 0; x < dbList.size(); x++) {
				param = dbList.get(x);
				param.setPosition(x + 1);
			}
		}
		return dbList;
	}

	/** 
	 * Using the list of parameters this request will build a sql insert string
	 */
	public static String buildInsertSqlString(String aTableName, List<DataStoreParamIntf> aList) {
		DataStoreParamIntf db = null;
		int i = 0;
		StringBuilder fields = new StringBuilder("INSERT INTO ");
		fields.append(aTableName).append(" (");
		StringBuilder values = new StringBuilder(") VALUES (");
		Iterator<DataStoreParamIntf> it = aList.iterator();
		while (it.hasNext()) {
			db = it.next();
			if (!db.isIdentity()) { // identity fields are not inserted
				if (i == 0) {
					fields.append(db.getName());
					values.append("?");
				} else {
					fields.append(", " + db.getName());
					values.append(", ?");
				}
				i++;
			}
		}
		fields.append(values.toString());
		fields.append(")");
		return fields.toString();
	}

	/** 
	 * Using the list of parameters this request will build a sql update string
	 * UPDATE sysuser SET userid = ?, name = ?, addr1 = ?, addr2 = ?, dept_id= ? where user_id = ?
	 */
	public static String buildUpdateSqlString(String aTableName, List<DataStoreParamIntf> aList) {
		DataStoreParamIntf db = null;
		int i = 0;
		int x = 0;
		StringBuilder fields = new StringBuilder("UPDATE ");
		fields.append(aTableName).append(" SET ");
		StringBuilder where = new StringBuilder(" WHERE ");
		Iterator<DataStoreParamIntf> it = aList.iterator();
		while (it.hasNext()) {
			db = it.next();
			if (db.isPrimaryKey()) {
				if (x > 0) {
					where.append(" AND ");
				}
				where.append(db.getName());
				where.append("= ?");
				x++;
			} else {
				if (!db.isIdentity()) { // identity fields are not updated
					if (i > 0) {
						fields.append(", ");
					}
					fields.append(db.getName());
					fields.append("= ?");
					i++;
				}
			}
		}
		fields.append(where.toString());
		return fields.toString();
	}

	/**
	 * Catcher of the 'IN' clause problem with JDBC. Allows the user to specify 1 or
	 * more values within the IN parameters thereby creating the appropriate sql template
	 * for the how many values in the 'IN' are required.
	 * It replaces the $ in "IN $" to "IN ?, ?" with ?'s equal to the number of passed IN values.
	 * <p>
	 *
	 * @param aSql        The original sql with a $ where the placeholders go.
	 * @param aParameterCount  The number of placeholders desired.
	 */
	public static String generateInSqlTemplate(String aSql, int aParameterCount) throws Exception {
		char IN_PLACEHOLDER = '$';
		if (aParameterCount <= 0) {
			throw new Exception("No IN clauses specified");
		}

		StringBuilder hooks = new StringBuilder();
		for (int i = 0; i < aParameterCount; i++) {
			hooks.append('?');
			if (i != aParameterCount - 1) {
				hooks.append(", ");
			}
		}

		int dollarPos = aSql.indexOf(IN_PLACEHOLDER);
		if (dollarPos == -1) {
			throw new Exception("No " + IN_PLACEHOLDER + " character in SQL: " + aSql);
		}
		String result = aSql.substring(0, dollarPos);
		result = result + hooks.toString();
		result = result + aSql.substring(dollarPos + 1);
		return result;
	}

	public String logParams(String aSqlStr, List<Object> aParams) throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append("aSqlStr = " + aSqlStr);
		for (int i = 0; i < aParams.size(); i++) {
			Object value = aParams.get(i);
			buf.append("\nparam[" + i + "]:").append(" value=" + value);
			if (value != null) {
				buf.append(" type=" + value.getClass().getName());
			}
		}
		return buf.toString();
	}

	public String logDbParams(String aSqlStr, List<DataStoreParamIntf> aParams) throws Exception {
		StringBuilder buf = new StringBuilder();
		buf.append("aSqlStr = " + aSqlStr);
		if (aParams != null) {
			for (int i = 0; i < aParams.size(); i++) {
				DataStoreParamIntf param = aParams.get(i);
				// param.getName() is still called when the entry is null, so a null entry throws
				// here.
				Object value = (param == null) ? null : param.getValue();
				buf.append("\nparam[" + i + "] name=" + param.getName())
						.append(" position=" + param.getPosition())
						.append(" value=" + value);
				if (value != null) {
					buf.append(" type=" + value.getClass().getName());
				}
			}
		} else {
			buf.append("\nparam[no params]");
		}
		return buf.toString();
	}

	private void closeResultSet(ResultSet aResultSet)	{
		if (aResultSet == null) {
			return;
		}
		try	{
			aResultSet.close();
		} catch (SQLException e1) {
			cat.error("in doQuery; SQL Exception closing ResultSet: " + e1.getMessage());
		} catch (Exception e) {
			cat.error("in doQuery; Exception closing ResultSet: " + e.getMessage());
		}
	}

	private void closeStatement(Statement aStatement) {
		if (aStatement == null) {
			return;
		}
		try	{
			aStatement.close();
		} catch (SQLException e1) {
			cat.error("in doSql; SQL Exception closing SQL: " + e1.getMessage());
		} catch (Exception e) {
			cat.error("in doSql; Exception closing connection: " + e.getMessage());
		}
	}

	private void closePreparedStatement(PreparedStatement aStatement) {
		if (aStatement == null) {
			return;
		}
		try	{
			aStatement.close();
		} catch (SQLException e1) {
			cat.error("in doSql; SQL Exception closing SQL: " + e1.getMessage());
		} catch (Exception e) {
			cat.error("in doSql; Exception closing connection: " + e.getMessage());
		}
	}

	/**
	 * Keeps the connection while autocommit is off so the open transaction survives between calls.
	 * Otherwise it goes back to the pool and the field is cleared.
	 */
	private void closeSqlConnection() {
		if (connection == null) {
			return;
		}

		boolean forceClose = false;

		// The connection is closed only when it is already closed or autocommit is on;
		// otherwise it stays open for the running transaction
		try	{
			if (connection.isClosed()) {
				connection.close();
				connection = null;
			} else {
				if (connection.getAutoCommit()) {
					connection.close();
					connection = null;
				}
			}
		} catch (SQLException e1) {
			forceClose = true;
			cat.error("in doBatch; SQL Exception closing Query: " + e1.getMessage());
		} catch (Exception e) {
			forceClose = true;
			cat.error("in doBatch; Exception closing connection: " + e.getMessage());
		}
		// After a failed check, any open transaction is rolled back and the connection is closed
		// regardless. Errors are ignored and the field is always cleared.
		if (forceClose) {
			try {
				if (!connection.getAutoCommit()) {
					connection.rollback();
				}
			} catch (SQLException e) {
			} catch (Exception e) {
			}
			try {
				connection.close();
			} catch (SQLException e) {
			} catch (Exception e) {
			}
			connection = null;
		}
	}

	public void setQueueSQLWriter(QueueWriter aWriter) {
		// dbAccess is null if the constructor found no data source, so this would then throw.
		this.dbAccess.setQueueSQLWriter(aWriter);
	}

	public int doStoredProcedureOracle(String aStoredProcedureName, String[] aParams) throws Exception {
		if (cat.isDebugEnabled()) {
			cat.debug("doStoredProcedureforOracle: " + aStoredProcedureName);
			cat.debug("params: " + aParams);
		}
		CallableStatement callableStatement = null;
		ResultSet resultSet = null;
		int i = 0;
		int j = 0;
		int outParam = 0;
		try {
			if (dataSource == null) {
				throw new Exception("DataSource is null - undefined");
			}
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			StringBuffer call = new StringBuffer();
			call.append("{call ");
			call.append(aStoredProcedureName);
			call.append(" (");
			// Loops to length inclusive, making one extra placeholder for the out value. For
			// example, two params give "{call P (?,?,? )}".
			for (j = 0; j <= aParams.length; j++) {
				if (j > 0) {
					call.append(",");
				}
				call.append("?");
			}
			call.append(" )}");
			callableStatement = connection.prepareCall(call.toString());
			for (i = 1; i <= aParams.length; i++) {
				callableStatement.setString(i, aParams[i - 1]);
			}
			// After the bind loop, i equals aParams.length + 1, the extra last slot.
			callableStatement.registerOutParameter(i, java.sql.Types.NUMERIC);
			callableStatement.execute();
			resultSet = callableStatement.getResultSet();
			outParam = callableStatement.getInt(i);
			// setData logs and returns -1 when the procedure gives no result set, so the out value
			// is still returned.
			setData(aStoredProcedureName, resultSet);
		} catch (SQLException sqe) {
			cat.error("SQL Exception processing Stored Procedure: "
							+ sqe.getMessage());
			throw new Exception("SQL Exception processing Stored Procedure: "
					+ sqe.getMessage());
		} catch (Exception ex) {
			cat.error("Exception processing Stored Procedure: " + ex);
			throw new Exception("Exception processing Stored Procedure: " + ex);
		} finally {
			try {
				if (callableStatement != null) {
					callableStatement.close();
				}
			} catch (SQLException e1) {
				cat.error("SQL Exception closing Stored Procedure: "
						+ e1.getMessage());
			}
			try {
				if (resultSet != null) {
					resultSet.close();
				}
			} catch (SQLException e1) {
				cat.error("SQL Exception closing Stored Procedure: "
						+ e1.getMessage());
			} catch (Exception ex) {
				if (cat.isDebugEnabled()) {
					cat.debug("in doStoredProcedureforOracle.. Exception: "
							+ ex.toString());
				}
			}
			closeSqlConnection();
		}
		return outParam;
	}
}
