/*
 * Looks up one value with a SQL query and caches it per set of input values. runFieldSql must run
 * first, to set the tag, the SQL text and the names of the fields that feed the query. doFunction
 * then reads those field values from the engine and builds a cache key from them. It calls the
 * data store only when that key is new, and returns the value at position (0, 0) of the returned
 * view.
 */
package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunctionSql extends FunctionBase {
	private static final int DEF_ERROR_CODE = -9119;

	protected List<String> inputParams;
	protected String tag;
	protected String sqlStr;
	/**
	 * Lives as long as the instance and is not cleared by runFieldSql, so entries are keyed by tag
	 * and input values, never by SQL text.
	 */
	protected Map<String, String> fieldSqlMap;

	public void runFieldSql(String aTag, String aSqlStr, List<String> aParams) throws Exception {
		this.tag = aTag;
		this.sqlStr = aSqlStr;
		
		this.inputParams = aParams;
	}

	@Override
	public String doFunction(String aValue, String aFunction, DataProcessField aField) throws Exception {
		String val = null;
		String keyStr = tag;

		List<Object> params = null;
		// A null field value goes to the query as an empty string but enters the key as "null".
		if (inputParams != null && inputParams.size() > 0) {
			params = new ArrayList<Object>();
			for (int i = 0; i < inputParams.size(); i++) {
				String key = inputParams.get(i);
				String keyValue = dataProcessEngine.getFieldValue(key);
				if (keyValue == null) {
					params.add("");
				} else {
					params.add(XMLUtil.convertCharToHex(keyValue));
				}
				// Key example: tag "CUST" with field values "42" and null gives "CUST_42_null".
				// The key holds the raw values, while the query gets the hex-converted ones.
				keyStr += "_" + keyValue;
			}
		}

		if (fieldSqlMap == null) {
			fieldSqlMap = new HashMap<String, String>();
		}

		// Results are cached per tag and parameter values
		String fieldVal = fieldSqlMap.get(keyStr);
		if (fieldVal != null) {
			return fieldVal;
		}

		String tmpSql = XMLUtil.convertCharToHex(sqlStr);
				
		DataView dataView = null;
		DataStoreUtil dataStore = dataProcessEngine.getDataStore();
		if (params == null || params.size() == 0) {
			dataView = dataStore.getData(tag, tmpSql, null);
		} else {
			dataView = dataStore.getData(tag, tmpSql, params);
		}

		// Only a non-empty result is cached, so a query with no rows runs again on the next call
		// and returns null.
		if (dataView.getRowCount() > 0) {
			val = dataView.getFieldStr(0, 0);
			dataView.clearTableData();
			fieldSqlMap.put(keyStr, val);
		}

		return val;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}

}
