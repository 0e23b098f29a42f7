package com.cs.software.engine.schema;

import java.util.Map;

/**
 * The table and the row values of one save through TableInfoDB.saveData.
 */
public class SchemaDataConfig implements SchemaDataConfigIntf
{
    private String tableName;
    private Map<String, Object> dataMap;

    public SchemaDataConfig()
    {
    }

    @Override
    public void setTableName(String aTableName)
    {
        tableName = aTableName;
    }

    @Override
    public void setDataMap(Map<String, Object> aDataMap)
    {
        // The map is kept as passed, not copied, so later changes by the caller show here.
        dataMap = aDataMap;
    }
}
