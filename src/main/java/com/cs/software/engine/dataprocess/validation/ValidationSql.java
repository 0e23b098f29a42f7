package com.cs.software.engine.dataprocess.validation;

import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Validates a value by running SQL for a tag and caching the row-exists answer per tag and
 * parameter values.
 */
public class ValidationSql extends ValidationBase {

    /**
     * Hides the base constant with the same value, so getDefError returns the same code here.
     */
    private static final int DEF_ERROR_CODE = -2838;

    protected String tag;
    protected String sqlStr;
    protected List<String> inputParams;
    protected Map<String, Boolean> validateSqlMap;
    
    
    /**
     * Only stores the tag, SQL and parameter field names; nothing runs until doValidation.
     */
    public void runFieldSql(String aTag, String aSqlStr, List<String> aParams) throws Exception {
        
        tag = aTag;
        sqlStr = aSqlStr;
        inputParams = aParams;

    }
    


    /**
     * The value is valid when the SQL for the tag returns at least one row.
     * The input parameters are field names; their values are bound in the same order as in the SQL string.
     * Results are cached per tag and parameter values.
     */
    public boolean doValidation(
            String aValue, 
            DataProcessField aField, 
            String aValidate) 
        throws Exception {
        
        boolean valid = false;
        
        /*
         * the cache key for the field starts with the tag
         */
        String keyStr = tag; 
        List<Object> params = null;
        // With no input parameters the cache key is the bare tag, so the first result is reused
        // for every value.
        if (inputParams != null && inputParams.size() > 0) {
            params = new ArrayList<Object>();
            for (int i = 0; i < inputParams.size(); i++) {
                String key = inputParams.get(i);
                // Parameters are read from the engine's current field values, not from aValue, so
                // aValue has no effect on the query or the cache key.
                String keyValue = dataProcessEngine.getFieldValue(key);
                // A null value is bound as an empty string, but the cache key records it as
                // "null", so null and "" get separate entries.
                if (keyValue == null)
                    params.add("");
                else 
                    params.add(keyValue);
                
                /*
                 * The key string has the param value added
                 */
                keyStr = keyStr + "_" + keyValue;
            }
        }
        
       // The cache is created lazily and never cleared, so it lasts for the lifetime of this
       // validator.
       if (validateSqlMap == null) {
    	   validateSqlMap = new HashMap<String, Boolean>();
       }

       // For example, tag "CHK" with values "A" and "7" gives the key "CHK_A_7".
       Boolean cached = validateSqlMap.get(keyStr);
       if (cached != null)  {
    	   return cached.booleanValue();
       }
       
        DataView dataView = null;
        DataStoreUtil dataStore = dataProcessEngine.getDataStore();
        // An empty parameter list is passed as null rather than as an empty list.
        if (params == null || params.size() == 0)
            dataView = dataStore.getData(tag, sqlStr, null);
        else
            dataView = dataStore.getData(tag, sqlStr, params);
        
        // Any row returned means the value is valid
        if((dataView.getRowCount() > 0)) {
            valid = true;
            // Only the row count is needed, so the fetched rows are released once the check
            // passes.
            dataView.clearTableData();
        }
        // Both true and false results are cached, so a missing row is not queried again for the
        // same key.
        validateSqlMap.put(keyStr, new Boolean(valid));
        return valid;
    }
    
    @Override
    public int getDefError() { return DEF_ERROR_CODE; }

  

}
