package com.cs.software.engine.datastore;

import java.util.Map;

/**
 * Access to the rows of one table (database.TableAccess).
 */
public interface DataStoreTableIntf
{
    public String getTableName();
    /**
     * DataStoreUtil.SaveData passes 1 to insert, 2 to update and 3 to delete a row.
     */
    public void applyTableData(DatabaseQuery aDatabaseAdapter, int aType, Map<String, Object> aParameters) throws Exception;
}
