package com.cs.software.engine.schema;

import com.cs.software.engine.util.JSONUtil;

import java.util.List;

/**
 * Gives the tables of the schema configuration loaded by JSONUtil.setSchemaConfigFile.
 */
public class SchemaData
{
    private static final int DEF_ERROR_CODE = -9119;

    public SchemaData()
    {
    }

    /**
     * Adds each table of the loaded schema configuration to aList.
     *
     * @param aList list to fill.
     * @throws Exception
     */
    public void createTableInfoJSON(List<TableInfo> aList)
        throws Exception
    {
        // JSONUtil.schemaConfigIntf must already be loaded. Tables come in list order, a repeated
        // name appears only once, and entries already in aList are kept.
        aList.addAll(JSONUtil.schemaConfigIntf.getTableMap().values());
    }

    /*********************************************************************************************
       Get the default error code.
     *********************************************************************************************/
    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }
}
