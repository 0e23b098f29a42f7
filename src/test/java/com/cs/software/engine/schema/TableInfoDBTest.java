/*
 * Saves one row through TableInfoDB into the first table that SchemaData builds, then reads it
 * back with plain SQL. The project's schema config file supplies the database settings for the
 * connection. The same DataStoreUtil serves the save, the check and the cleanup. The row carries a
 * key that is not a column, and the test still expects exactly one stored row holding the given
 * amount.
 */
package com.cs.software.engine.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.util.JSONUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TableInfoDBTest
{
    @Test
    void savesRowIntoConfiguredTable() throws Exception
    {
        JSONUtil.setSchemaConfigFile(Files.readAllBytes(Path.of("src/main/resources/SchemaConfig.json")));
        Map<String, String> dbMap = JSONUtil.schemaConfigIntf.getDatabaseMap();
        DataStoreUtil dataStore = new DataStoreUtil();
        dataStore.connectToDB(dbMap);
        dataStore.setDataStorePoolName(dbMap.get("PoolName"));

        List<TableInfo> tables = new ArrayList<TableInfo>();
        new SchemaData().createTableInfoJSON(tables);
        TableInfoDB tableInfoDB = new TableInfoDB();
        tableInfoDB.setDataStore(dataStore);
        tableInfoDB.setTableInfo(tables.get(0));

        // The nano-time suffix makes the name unique per run, so the lookup and the delete touch
        // only this test's row.
        String name = "TableInfoDBTest" + System.nanoTime();
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("NAME", name);
        row.put("AMOUNT", "12.50");
        row.put("NOT_A_COLUMN", "x");
        SchemaDataConfig config = new SchemaDataConfig();
        config.setTableName(tables.get(0).getTableName());
        config.setDataMap(row);
        List<Object> params = List.of(name);
        try
        {
            tableInfoDB.saveData(dataStore.getDataStorePoolName(), row, 1L, config, "TableInfoDBTest");
            DataView view = dataStore.getData("TableInfoDBTest",
                    "SELECT AMOUNT FROM cs_schema_datastore WHERE NAME = ?", params);
            assertEquals(1, view.getRowCount());
            assertEquals("12.50", view.getFieldStr(0, "AMOUNT"));
        }
        finally
        {
            // Running the delete in finally removes the row even when an assertion or the save
            // fails.
            dataStore.doSql("DELETE FROM cs_schema_datastore WHERE NAME = ?", params);
        }
    }
}
