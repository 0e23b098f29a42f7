/*
 * Holds the engine configuration: three string maps and a list of tables, with a second view of
 * the tables keyed by name. The name-keyed map follows the list only after setTableInfo or
 * buildTableMap runs, so code that changes the list in place must call buildTableMap again.
 */
package com.cs.software.engine.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's configuration, bound by Jackson from the JSON file: the objects databaseMap,
 * cloudFileMap and kafkaMap, and the list tableInfo of the tables.
 */
public class SchemaConfig implements SchemaConfigIntf
{
    private static final int DEF_ERROR_CODE = -9119;
    private Map<String, String> databaseMap = new HashMap<String, String>();
    private Map<String, String> cloudFileMap = new HashMap<String, String>();
    private Map<String, String> kafkaMap = new HashMap<String, String>();
    private List<TableInfo> tableInfo = new ArrayList<TableInfo>();
    private Map<String, TableInfo> tableMap = new LinkedHashMap<String, TableInfo>();

    public SchemaConfig()
    {
    }

    @Override
    public void buildTableMap()
    {
        // Filling a new map and assigning it at the end leaves any map handed out earlier by
        // getTableMap unchanged.
        Map<String, TableInfo> map = new LinkedHashMap<String, TableInfo>();
        for (TableInfo table : tableInfo)
        {
            // A repeated name replaces the earlier table but keeps its first position: the list A,
            // B, A gives A (the second one), then B.
            map.put(table.getTableName(), table);
        }
        tableMap = map;
    }

    @Override
    public Map<String, String> getDatabaseMap()
    {
        // Returns the live map, so a caller's changes show in this configuration.
        return databaseMap;
    }

    @Override
    public Map<String, String> getCloudFileMap()
    {
        return cloudFileMap;
    }

    @Override
    public Map<String, String> getKafkaMap()
    {
        return kafkaMap;
    }

    @Override
    public Map<String, TableInfo> getTableMap()
    {
        return tableMap;
    }

    @Override
    public void setTableInfo(List<TableInfo> aTableInfo)
    {
        tableInfo = aTableInfo;
        // A null list throws NullPointerException here, after the field has already been replaced.
        buildTableMap();
    }

    /*********************************************************************************************
       Get the default error code.
     *********************************************************************************************/
    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }
}
