/*
 * Declares what each database vendor supplies to the data store: connections and their URL, typed
 * parameter binding on prepared statements, reading a result set into metadata or into a DataView
 * from a given row and range, and the table facts the SQL builders need, such as primary keys and
 * the identity column. The setters set this access object's database name, data type and cursor
 * options, and the queue writer used for SQL.
 */
package com.cs.software.engine.datastore;

import com.cs.software.engine.queue.QueueWriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Vendor specific database access: connections, parameter binding, result set reading and the
 * table facts (primary keys, identity column) that the SQL builders need.
 */
public interface DBAccessIntf
{
    public String getVendorName();
    public void setDatabaseName(String aDatabaseName);
    public Connection getConnection(String aDBUrl, String aLogin, String aPassword) throws SQLException;
    public DBAccessIntf cloneDBAccess();
    public String getURL(String anAddr, String aPort);
    public void setParam(PreparedStatement aStatement, int aSqlType, Object aValue, int aPosition) throws SQLException;
    public boolean isSQLRetryError(int anErrorCode);
    public MetadataIntf loadMetaData(String aRefName, ResultSet aResultSet, boolean aTrim);
    public void setDataType(boolean aStringFlag, String aDateFormat);
    public void setNoCursorFlag(boolean aFlag);
    public int setData(ResultSet aResultSet, DataView aView, int anAppendAtRow, int aStartRange, int aMaxRows, boolean aDataMapFlag);
    public List<String> getPrimaryKeys(DataSourceIntf aDataSource, String aTableName);
    public String getIdentityColumn(DataSourceIntf aDataSource, String aTableName);
    /**
     * Two forms of the identity text: one without and one with a sequence name.
     */
    public String getIdentityStr();
    public String getIdentityStr(String aSequenceName);
    public void setQueueSQLWriter(QueueWriter aWriter);
    public int getDefError();
}
