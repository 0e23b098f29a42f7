/*
 * One column's values addressed by zero-based row: read or written as an object or a string,
 * tested for null, grown, copied between row ranges or cleared.
 */
package com.cs.software.engine.datastore;

/**
 * The rows of one column, zero-relative.
 */
public interface DataIntf
{
    public boolean isNull(int aRow);
    public Object getObject(int aRow) throws DataTypeException;
    public String getString(int aRow) throws DataTypeException;
    public void setObject(int aRow, Object aData) throws DataTypeException;
    public void setString(int aRow, String aData) throws DataTypeException;
    public void grow(int aNewSize);
    public void copy(int aStart, int aStart2, int aRowCount);
    public void clearTableData();
    public int getDefError();
}
