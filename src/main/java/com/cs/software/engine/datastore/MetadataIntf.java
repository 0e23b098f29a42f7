package com.cs.software.engine.datastore;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The column layout of a table or query: its types by position and by name.
 */
public interface MetadataIntf
{
    public Object clone();
    public String getClassName();
    public int getNumberFields();
    public Enumeration<TypeBaseIntf> getDataFields();
    public void deleteField(String aFieldName);
    /**
     * Binds a row storage to each column; DataView calls it once, when it is built.
     */
    public void initData(Hashtable<String, DataIntf> aDataFields);
    public TypeIntf getType(String aFieldName);
    /**
     * Column positions are zero-relative, matching getColumnPosition.
     */
    public TypeIntf getType(int aCol);
    public TypeBaseIntf getTypeBase(String aFieldName);
    public TypeBaseIntf getTypeBase(int aCol);
    public int getDefError();
}
