package com.cs.software.api;

/**
 * A column of a table or a value bound to a placeholder of a SQL statement, as DBParam keeps it.
 * Its data type is a field descriptor code of the storage types (Type.FD_*), -1 when unknown.
 */
public interface DataStoreParamIntf
{
    public String getName();
    public int getPosition();
    public void setPosition(int aPosition);
    public int getSqlDataType();
    /**
     * The data type is a Type.FD_* code, or -1 when unknown; the SQL data type has no setter here.
     */
    public int getDataType();
    public void setDataType(int aDataType);
    public boolean isUse();
    public void setUse(boolean anUse);
    public boolean isPrimaryKey();
    public void setPrimaryKey(boolean aKey);
    public boolean isIdentity();
    public void setIdentity(boolean anIdentity);
    public Object getValue();
    public Object getValue(int aRow);
    public void setObject(Object aValue);
    public void setObject(String aValue);
    public void setObjectList(Object aValue);
    public void setObjectList(String aValue);
    /**
     * Only this setter can throw, so a text its handler refuses fails here rather than later.
     */
    public void setObjectWithHandler(String aValue) throws Exception;
    public DataStoreParamIntf cloneDBParam();
}
