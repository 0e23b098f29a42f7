package com.cs.software.engine.datastore;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A named source of pooled connections and the vendor access object that goes with it.
 */
public interface DataSourceIntf extends javax.sql.DataSource
{
    /**
     * The vendor access object for this source's database.
     */
    public DBAccessIntf getDBAccess();
    /**
     * Connections come from this source's pool.
     */
    public Connection getConnection() throws SQLException;
}
