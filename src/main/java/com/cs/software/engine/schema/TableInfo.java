package com.cs.software.engine.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of the schema configuration: its name and the columns that are saved into it.
 */
public class TableInfo
{
    private String tableName;
    /**
     * Starts empty, so a table without a column list saves an empty row; getColumns returns the
     * live list.
     */
    private List<String> columns = new ArrayList<String>();

    public TableInfo()
    {
    }

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String aTableName)
    {
        tableName = aTableName;
    }

    public List<String> getColumns()
    {
        return columns;
    }
}
