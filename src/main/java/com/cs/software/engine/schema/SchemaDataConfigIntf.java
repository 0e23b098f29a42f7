package com.cs.software.engine.schema;

import java.util.Map;

/**
 * The table and the row values of one save through TableInfoDB.saveData.
 */
public interface SchemaDataConfigIntf
{
    public void setTableName(String aTableName);

    /**
     * SchemaDataConfig keeps the given map itself, not a copy.
     */
    public void setDataMap(Map<String, Object> aDataMap);
}
