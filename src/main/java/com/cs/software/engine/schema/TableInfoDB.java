package com.cs.software.engine.schema;

import com.cs.software.engine.datastore.DataStoreUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves rows into the table that a TableInfo describes, through a DataStoreUtil.
 */
public class TableInfoDB
{
    private static final int DEF_ERROR_CODE = -9119;
    private static Logger cat = LoggerFactory.getLogger(TableInfoDB.class.getName());
    private DataStoreUtil dataStore;
    private TableInfo tableInfo;

    public TableInfoDB()
    {
    }

    public void setDataStore(DataStoreUtil aDataStore)
    {
        dataStore = aDataStore;
    }

    public void setTableInfo(TableInfo aTableInfo)
    {
        tableInfo = aTableInfo;
    }

    /**
     * Saves the values of aData that belong to the table's columns as one row of the table.
     *
     * @param aPoolName pool of the data store.
     * @param aData values by column name; other keys are left out.
     * @param aUserId user saving the row.
     * @param aConfig table and values of this save.
     * @param aComment what the save is for, logged.
     * @throws Exception
     */
    public void saveData(String aPoolName, Map<String, Object> aData, Long aUserId,
            SchemaDataConfigIntf aConfig, String aComment)
        throws Exception
    {
        Map<String, Object> row = new HashMap<String, Object>();
        // setDataStore and setTableInfo must be called first. Keys of aData that are not columns
        // are dropped; columns missing from aData stay out of the row, while a key holding null is
        // kept as null.
        for (String column : tableInfo.getColumns())
        {
            if (aData.containsKey(column))
            {
                row.put(column, aData.get(column));
            }
        }
        // The guard avoids building the message when debug logging is off.
        if (cat.isDebugEnabled())
        {
            cat.debug(aComment + ": saving into " + tableInfo.getTableName() + " of pool " + aPoolName);
        }
        // The row always goes into the TableInfo's table through the data store set by
        // setDataStore.
        dataStore.SaveData(tableInfo.getTableName(), row, aUserId);
    }

    /*********************************************************************************************
       Get the default error code.
     *********************************************************************************************/
    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }
}
