package com.cs.software.engine.datastore;

import java.sql.ResultSet;

/**
 * The database type of a column (storage.TypeDB): how it is read from a result set and which
 * class type and row storage stand for it.
 */
public interface TypeDBIntf extends TypeBaseIntf
{
    public Object clone();
    public TypeIntf initTypeIntf();
    public int getLength();
    public boolean isNullAllowed();
    /** @return the java.sql.Types code of the column */
    public int getType();
    public DataIntf getDataIntf();
    /**
     * aColumnNumber is the 1-based JDBC column; DBAccess passes the position plus one.
     */
    public Object getFieldData(ResultSet aResultSet, int aColumnNumber);
}
