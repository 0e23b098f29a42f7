/*
 * Fetches one value by running a configured SQL statement on the MySQL pool and returning the
 * first column of the first row. The tag, SQL and parameter list are fixed once, either by
 * runFieldSql or by the first doFunction call. Results are memoized per key in fieldSqlMap for the
 * life of the object.
 */
package com.cs.software.engine.match.convert;

import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertSql extends com.cs.software.engine.match.convert.ConvertBase
{
  private static final int DEF_ERROR_CODE = -9119;
  
  protected List<String> inputParams;
  protected String tag;
  protected String sqlStr;
  protected Map<String, String> fieldSqlMap;
  
  public void runFieldSql(String aTag, String aSqlStr, List<String> aParams) throws Exception
  {
    tag = aTag;
    sqlStr = aSqlStr;
    inputParams = aParams;
  }

  @Override
  public String doFunction(String aValue, String aFunctionValue) throws Exception
  {
    // MatchOutputETL never calls runFieldSql: it hands the SQL on as the function value.
    if (sqlStr == null)
    {
      // Only the first call sets the SQL, so later function values are ignored while this object
      // lives. With null parameters the cache key is the tag alone.
      runFieldSql(getClass().getSimpleName(), aFunctionValue, null);
    }
    String val = null;
    String keyStr = tag;
    String keyValue = "";
    String key = null;
    List<Object> params = null;
    if (inputParams != null && inputParams.size() > 0)
    {
      params = new ArrayList<Object>();
      for(int i = 0; i < inputParams.size(); i++)
      {
        key = inputParams.get(i);
        // Each parameter binds the input value, which is also part of the cache key.
        keyValue = aValue;
        if (keyValue == null)
        {
          params.add("");
        }
        else
        {
          params.add(XMLUtil.convertCharToHex(keyValue));
        }
        // Example: tag "Lookup" with two parameters and input value "A" gives the key
        // "Lookup_A_A".
        keyStr += "_" + keyValue;
      }
    }
    if (fieldSqlMap == null)
    {
      fieldSqlMap = new HashMap<String, String>();
    }
    String fieldVal = fieldSqlMap.get(keyStr);
    if (fieldVal != null)
    {
      return fieldVal;
    }
    // Load to Value
    String tmpSql = XMLUtil.convertCharToHex(sqlStr);
    DataView os = null;
    DataStoreUtil dataStore = new DataStoreUtil();
    dataStore.setDataStorePoolName(Variables.DS_MYSQL);
    if (params == null || params.size() == 0)
    {
      os = dataStore.getData(tag, tmpSql, null);
    }
    else
    {
      os = dataStore.getData(tag, tmpSql, params);
    }
    // With no rows the result is null and nothing is cached, so the query runs again on the next
    // call with the same key.
    if (os.getRowCount() > 0)
    {
      val = os.getFieldStr(0, 0);
      os.clearTableData();
      fieldSqlMap.put(keyStr, val);
    }
    return val;
  }

  @Override
  public int getDefError()
  {
    return DEF_ERROR_CODE;
  }
}
