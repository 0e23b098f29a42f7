/*
 * Builds and runs insert, update, delete and select SQL for one table through a DatabaseQuery
 * adapter. The constructor loads the table's column parameters from DBTableUtil for the pool and
 * table, indexes them by name, and records the identity and primary-key columns. Callers set
 * values on those parameters, directly or through applyTableData. Each SQL builder then refills
 * the shared batchFields list with the parameters its statement binds, and doSql or doBatch passes
 * that list to the adapter. Transactional paths bracket the work with doTransaction and
 * doCommit(update), and a transactional insert into an identity table leaves the generated key in
 * identityValue.
 */
package com.cs.software.engine.datastore.database;

import com.cs.software.api.DataStoreParamIntf;
import com.cs.software.engine.datastore.DBAccessIntf;
import com.cs.software.engine.datastore.DataStoreTableIntf;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.datastore.DatabaseQuery;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableAccess implements DataStoreTableIntf
{
	protected DBTableUtil									dbTableUtil = null;
	protected List<DataStoreParamIntf>						fields = null;
	/**
	 * Refilled by every insert, update or delete builder; doSql binds whatever the last builder
	 * left here, so a builder call must come right before the SQL it produced runs.
	 */
	protected List<DataStoreParamIntf>						batchFields = null;
	protected Map<String, DataStoreParamIntf> 				fieldMap = null;
	/**
	 * Cleared at the start of every insert and batch; filled only by a transactional insert on a
	 * table with an identity column.
	 */
	private Object											identityValue = null;
	private DataStoreParamIntf								primaryKeyParam = null;
	private String											tableName = null;
	private String											viewName = null;
	private String											poolName = null;
	private String											viewSql = null;
	private String											insertSql = null;
	private String											updateSql = null;
	private String											deleteSql = null;
	/**
	 * Sequence used to read back the identity on Oracle; null when no identity column is known.
	 */
	private String											identitySequence = null;
	private boolean											hasIdentityField = false;
	
	private static Logger cat = LoggerFactory.getLogger(TableAccess.class.getName());

	public TableAccess(String aPoolName, String aTableName)
	{
		poolName = aPoolName;
		tableName = aTableName;
		hasIdentityField = false;
		identitySequence = null;
		viewName = new String(tableName);
		viewSql = null;
		insertSql = null;
		updateSql = null;
		deleteSql = null;
		identityValue = null;
		primaryKeyParam = null;
		dbTableUtil = new DBTableUtil();
		fields = dbTableUtil.getParameters(poolName, tableName);
		fieldMap = dbTableUtil.getParametersMap(fields);
		setIdentityTag();
		setPrimaryField();
	}
	
	/**
	 * Renames entries in fieldMap, leaving the parameter objects intact; for example {"CUST_ID" ->
	 * "customerId"} makes the parameter reachable only as "customerId". Keys absent from fieldMap
	 * are skipped, a new name that already exists overwrites that entry, and chained renames such
	 * as A->B plus B->C depend on the map's iteration order.
	 */
	public void createFieldMap(Map<String,String> aNewFieldMap)
	{
		Iterator<String> it = aNewFieldMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			DataStoreParamIntf p = fieldMap.get(key);
			if (p != null) {
			    String newKey = aNewFieldMap.get(key);
			    fieldMap.remove(key);
			    fieldMap.put(newKey, p);
			}
		}
	}

	public Object getIdentityValue()
	{
		return identityValue;
	}

	/**
	 * Converts the stored identity to Long. A non-empty String is parsed, and a non-numeric one
	 * throws NumberFormatException. A Long is returned as is, and a BigDecimal is truncated, so
	 * 42.9 gives 42. Null, an empty String and any other type give null.
	 */
	public Long getIdentityLongValue()
	{
		if (identityValue instanceof String)
		{
			if (!identityValue.equals(""))
			{
				return new Long ((String)identityValue);
			}
		}
		else
		if (identityValue instanceof Long)
		{
			return (Long) identityValue;
		}
		else
	    if (identityValue instanceof BigDecimal)
	    {
	    	return new Long (((BigDecimal) identityValue).longValue());
	    }

		return null;
	}

	public void setIdentityValue(Object aValue)
	{
		identityValue = aValue;
	}

	public void resetIdentityValue()
	{
		identityValue = null;
	}

	/**
	 * Marks the table as having an identity when any column says so. The sequence name is built as
	 * "SEQ_" plus the column name, so ORDER_ID gives SEQ_ORDER_ID; with several identity columns
	 * the last one wins.
	 */
	private void setIdentityTag()
	{
		if (fields == null) return;
		for (int i = 0; i < fields.size(); i++)
		{
			DataStoreParamIntf p = fields.get(i);
			if (p.isIdentity())
			{
				hasIdentityField = true;
				identitySequence = "SEQ_" +p.getName();
				if (cat.isDebugEnabled())
				{
					cat.debug("Found identity column = " + p.getName() + " and sequence = " + identitySequence);
				}
			}
		}
	}

	/**
	 * Keeps only the first primary-key column found. The loop assigns every column it visits to
	 * primaryKeyParam, so the reset to null after it is what leaves the field null when no column
	 * is a key.
	 */
	private void setPrimaryField()
	{
		primaryKeyParam = null;
		if (fields == null) return;
		for (int i = 0; i < fields.size(); i++)
		{
			primaryKeyParam = fields.get(i);
			if (primaryKeyParam.isPrimaryKey())
			{
				if (cat.isDebugEnabled())
				{
					cat.debug("Found primary key column = " + primaryKeyParam.getName());
				}
				return;
			}
		}
		primaryKeyParam = null;
	}

	public String getPrimaryKeyFieldName()
	{
	    if (primaryKeyParam == null) return null;
	    else return primaryKeyParam.getName();
	}

	/**
	 * The sequence is stored even when aDBField is not in fieldMap; in that case no column is
	 * flagged and hasIdentityField is left as it was.
	 */
	public void setIdentityField(String aDBField, String aSequence)
	{
		DataStoreParamIntf p = fieldMap.get(aDBField);
		if (p != null) {
		    p.setIdentity(true);
		    hasIdentityField = true;
		}
		identitySequence = aSequence;
	}

	/**
	 * Sets the use flag on every column; the selective builders are handed this same field list.
	 */
	public void setFieldsUse(boolean aFlag)
	{
		Iterator<DataStoreParamIntf> it= fields.iterator();
		while (it.hasNext())
		{
			DataStoreParamIntf d = it.next();
			d.setUse(aFlag);
		}
	}

	public String getPoolName()
	{
		return poolName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getViewName()
	{
		return viewName;
	}

	public Map<String, DataStoreParamIntf> getParameterMap()
	{
		return fieldMap;
	}
	
	public List<DataStoreParamIntf> getParameterList()
	{
	    return fields;
	}
		
	
	/**
	 * An unknown field name makes fieldMap.get return null, so this and the setObject variants
	 * below throw NullPointerException.
	 */
	public void setUse(String aFieldName, boolean aFlag)
	{
		fieldMap.get(aFieldName).setUse(aFlag);
	}

	public DataStoreParamIntf getDBParam(String aFieldName)
	{
		return fieldMap.get(aFieldName);
	}

	public void setObject(String aFieldName, Object aData)
	{
		fieldMap.get(aFieldName).setObject(aData);
	}


	public void setObject(String aFieldName, String aData)
	{
		fieldMap.get(aFieldName).setObject(aData);
	}

	public void setObjectList(String aFieldName, Object aData)
	{
		fieldMap.get(aFieldName).setObjectList(aData);
	}

	public void setObjectList(String aFieldName, String aData)
	{
		fieldMap.get(aFieldName).setObjectList(aData);
	}

	/**
	 * Built once from the columns and cached, so later changes to the field list do not alter the
	 * select text.
	 */
	public String getViewSql()
	{
		if (viewSql == null)
		{
			viewSql = dbTableUtil.getTableSelectStr(tableName, fields);
		}
		return viewSql;
	}



	/**
	 * With aByUseTag the selective insert is returned but not cached in insertSql; both branches
	 * refill batchFields.
	 */
	public String getInsertSql(boolean aByUseTag)
	{
		if (batchFields != null)
		{
			batchFields.clear();
		}
		else
		{
			batchFields = new ArrayList<>();
		}

		if (aByUseTag)
		{
			return dbTableUtil.getTableInsertSelectiveStr(tableName, fields, batchFields);
		}

		insertSql = dbTableUtil.getTableInsertStr(tableName, fields, batchFields);
		return insertSql;
	}

	/**
	 * aSqlServer is handed through to DBTableUtil, which decides how the update text differs for
	 * that vendor.
	 */
	public String getUpdateSql(boolean aByUseTag, boolean aSqlServer)
	{
		if (batchFields != null)
		{
			batchFields.clear();
		}
		else
		{
			batchFields = new ArrayList<>();
		}

		if (aByUseTag)
		{
			return dbTableUtil.getTableUpdateSelectiveStr(tableName, fields, batchFields, aSqlServer);
		}

		updateSql = dbTableUtil.getTableUpdateStr(tableName, fields, batchFields, aSqlServer);
		return updateSql;
	}

	public String getDeleteSql()
	{
		if (batchFields != null)
		{
			batchFields.clear();
		}
		else
		{
			batchFields = new ArrayList<>();
		}

		deleteSql = dbTableUtil.getTableDeleteStr(tableName, fields, batchFields);
		return deleteSql;
	}

	public void doQuery(String aRefName, String aSqlStr, DatabaseQuery aDatabaseAdapter)
	throws Exception
	{
		if (cat.isDebugEnabled()) 
		{
	    	cat.debug("doQuery: refName='" + aRefName + "' sql='" + aSqlStr + "' db=" + aDatabaseAdapter + " fields = " + fields.toString());
	    }

		// The select of getViewSql has placeholders for the primary key columns only, so only
		// they are bound.
		List<DataStoreParamIntf> keys = new ArrayList<DataStoreParamIntf>();
		// Collects every primary-key column in list order, so a composite key binds in the same
		// order the columns were loaded.
		for (DataStoreParamIntf p : fields)
		{
			if (p.isPrimaryKey()) keys.add(p);
		}
		aDatabaseAdapter.doQuery(aRefName, aSqlStr, keys);
	}

	/**
	 * Runs the full insert without a transaction and without reading back an identity.
	 */
	public int doInsertSql(DatabaseQuery aDatabaseAdapter)
	throws Exception
	{
		return doSql(aDatabaseAdapter, getInsertSql(false));
	}


	public int doInsertSql(DatabaseQuery aDatabaseAdapter, boolean aTransaction)
	throws Exception
	{
		return doInsertSql(aDatabaseAdapter, aTransaction, false);
	}
	/**
	 * A non-transactional call returns straight after the insert, leaving identityValue null even
	 * for identity tables. In the transactional path update becomes true once the insert returns,
	 * before the identity read. So a failed insert reaches doCommit with false, while a failed
	 * identity lookup still passes true.
	 */
	public int doInsertSql(DatabaseQuery aDatabaseAdapter, boolean aTransaction, boolean aByUseTag)
	throws Exception
	{
		boolean                update = false;
		int                    rowCount;
		String                 sql;
		DataView               os;
		boolean                debugEnabled;
		String                 identitySql;
		String                 vendorName;
		DBAccessIntf           db;

	    debugEnabled = cat.isDebugEnabled();

	  	identityValue = null;
		if (!aTransaction)
		{
			return doSql(aDatabaseAdapter, getInsertSql(aByUseTag));
		}
		try
		{
			if (cat.isDebugEnabled()) cat.debug(aDatabaseAdapter + " " + this + " " + tableName + " doInsertSql: start");
			aDatabaseAdapter.doTransaction();
			sql = getInsertSql(aByUseTag);
			if (debugEnabled) cat.debug("doInsertSql: sql = " + sql);
				rowCount = doSql(aDatabaseAdapter, sql);
			update = true;

			if (debugEnabled) cat.debug("doInsertSql: " + tableName + ": IdentityValue: " + hasIdentityField + " " + identitySequence + " " + identityValue);

			if (hasIdentityField)
			{
				identitySql = null;
				db = aDatabaseAdapter.getDBAccess();
				vendorName = db.getVendorName();
	  			// Oracle reads the identity through a named sequence and is skipped when none is
	  			// known, leaving identitySql null; other vendors use their generic identity query.
	  			if (vendorName.equalsIgnoreCase("Oracle"))
				{
					// Without a known sequence on Oracle, identitySql stays null and is still
					// handed to doQuery.
					if (identitySequence != null)
	  				{
						identitySql = db.getIdentityStr(identitySequence);
					}
				}
				else
				{
					identitySql = db.getIdentityStr();
				}

				// The identity result is stored under a per-vendor name, such as "IdentityOracle",
				// and read back from row 0, column 0.
				aDatabaseAdapter.doQuery("Identity" + vendorName, identitySql);
				os = aDatabaseAdapter.getDataView("Identity" + vendorName);
				if (os != null)
				{
					identityValue = os.getField(0, 0);
					if (identityValue != null) {
						// Integer and Double results are turned into Long so getIdentityLongValue
						// can return them; for example, Double 17.0 becomes 17L.
						if (identityValue instanceof Integer) {
							identityValue = Long.valueOf(((Integer)identityValue).intValue());
						} else if (identityValue instanceof Double) {
							identityValue = Long.valueOf(((Double)identityValue).longValue());
						}
					}
				}
				if (debugEnabled) cat.debug("doInsertSql: identity of just inserted row: " + identityValue + " - " + (identityValue == null ? "null" : identityValue.getClass().getName()));
			}
			return rowCount;
		}
		finally
		{
			if (cat.isDebugEnabled()) cat.debug(aDatabaseAdapter + " " + this + " " + tableName + " doInsertSql: committed");
			aDatabaseAdapter.doCommit(update);
			if (cat.isDebugEnabled()) cat.debug("doInsertSql: committed: " + update);
		}
	}


	public int doUpdateSql(DatabaseQuery aDatabaseAdapter)
	throws Exception
	{
	    // The vendor match is exact and case-sensitive, unlike the Oracle check on insert, which
	    // ignores case.
	    String vendorName = aDatabaseAdapter.getDBAccess().getVendorName();
	    
	    boolean sqlServer = false;
	    if (vendorName.equals("SQLServer"))
	        sqlServer = true;
	    
	    return doSql(aDatabaseAdapter, getUpdateSql(false, sqlServer));
	}


	public int doUpdateSql(DatabaseQuery aDatabaseAdapter, boolean aTransaction)
	throws Exception
	{
		return doUpdateSql(aDatabaseAdapter, aTransaction, false);
	}

	/**
	 * The same transaction pattern as the insert: doCommit gets true only when the update SQL
	 * returned without throwing.
	 */
	public int doUpdateSql(DatabaseQuery aDatabaseAdapter, boolean aTransaction, boolean aByUseTag)
	throws Exception
	{
		boolean                update = false;
		int                    rowCount;
		String                 sql;
	    
	    String vendorName = aDatabaseAdapter.getDBAccess().getVendorName();
	    
	    boolean sqlServer = false;
	    if (vendorName.equals("SQLServer"))
	        sqlServer = true;
	    
		if (!aTransaction)
		{
			return doSql(aDatabaseAdapter, getUpdateSql(aByUseTag, sqlServer));
		}

		try
		{
			if (cat.isDebugEnabled()) cat.debug(aDatabaseAdapter + " " + this + " " + tableName + " doUpdateSql: start");
			aDatabaseAdapter.doTransaction();
			sql = getUpdateSql(aByUseTag, sqlServer);
			rowCount = doSql(aDatabaseAdapter, sql);
			if (cat.isDebugEnabled()) cat.debug(this + " " + aDatabaseAdapter + " " + rowCount + " UpdateSQL: " + sql);
			update = true;
		}
		finally
		{
			if (cat.isDebugEnabled()) cat.debug(aDatabaseAdapter + " " + this + " " + tableName + " doUpdateSql: commit");
			aDatabaseAdapter.doCommit(update);
		}
		return rowCount; 
	}

	/**
	 * Binds the batchFields left by the most recent builder; any failure is printed and rethrown
	 * unchanged.
	 */
	public int doSql(DatabaseQuery aDatabaseAdapter, String aSql)
	throws Exception
	{
	    try 
	    {
	        return aDatabaseAdapter.doSQL(aSql, batchFields);
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        throw e;
	    }
	}


	/**
	 * Defaults to running inside a transaction and to the selective, use-tag SQL.
	 */
	public void applyTableData(DatabaseQuery aDatabaseAdapter, int aType, Map<String, Object> aParameters)
	throws Exception
	{
		applyTableData(aDatabaseAdapter, aType, aParameters, true, true);
	}

	public void applyTableData(DatabaseQuery aDatabaseAdapter, int aType, Map<String, Object> aParameters,
											boolean aTransaction, boolean aByUseTag)
	throws Exception
	{

		if (cat.isDebugEnabled())
		{
			StringBuilder            buf;

			buf = new StringBuilder();
			buf.append("aType = " + aType)
				.append(", aTransaction = " + aTransaction)
				.append(", aByUseTag = " + aByUseTag);
			cat.debug("applyTableData: " + buf.toString());
			cat.debug("applyTableData: aParameters = " + aParameters);
		}

		try {
		// Clears every use flag first so that flags left by an earlier call do not carry over into
		// this one.
		setFieldsUse(false);
		Iterator<String>                 it;
		String                 key;
		DataStoreParamIntf     param;
		Object                 obj;

		it = aParameters.keySet().iterator();
		while (it.hasNext()) {
			key = it.next();

			// Map keys with no matching column are ignored. String values go through
			// setObjectWithHandler, and everything else through setObject.
			param = fieldMap.get(key);
			if (param != null) {
				obj = aParameters.get(key);
				if (obj instanceof String) {
					param.setObjectWithHandler((String)obj);
				} else {
					param.setObject(obj);
				}
			}
		}

		doDatabase(aDatabaseAdapter, aType, aTransaction, aByUseTag);
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		    throw e;
		}
	}

	public void setFieldFormat(DatabaseQuery aDatabaseAdapter, String aFieldName, Format aFormat)
	{
		// Reads the data view stored under viewName, which a type 4 query in doDatabase fills.
		DataView                      os = aDatabaseAdapter.getDataView(viewName);
		os.setFieldFormat(aFieldName, aFormat);
	}


	public void setFieldFormat(DatabaseQuery aDatabaseAdapter, int aCol, Format aFormat)
	{
		DataView os = aDatabaseAdapter.getDataView(viewName);
		os.setFieldFormat(aCol, aFormat);
	}

	/**
	 * Looks only at the first row of the view; it returns null when the view has no rows.
	 */
	public String getFieldStr(DatabaseQuery aDatabaseAdapter, String aColName)
	{
		DataView os = aDatabaseAdapter.getDataView(viewName);
		if (os.getRowCount() > 0)
		{
			return os.getFieldStr(0, aColName);
		}
		return null;
	}

	public String getXmlData(DatabaseQuery aDatabaseAdapter, String aTag)
	{
		return aDatabaseAdapter.getXmlData(viewName, aTag);
	}

	// aType: 1 = insert, 2 = update, 3 = delete, 4 = query
	private void doDatabase(DatabaseQuery aDatabaseAdapter, int aType, boolean aTransaction, boolean aByUseTag) throws Exception
	{
		try
		{
			// The adapter is checked before dispatch. Type 3 deletes run without a transaction
			// whatever aTransaction says, and an unknown type does nothing.
			if (aDatabaseAdapter == null) throw new Exception("DatabaseAdapter is null");

			switch (aType)
			{
				case 1:
					doInsertSql(aDatabaseAdapter, aTransaction, aByUseTag);
					break;
				case 2:
					doUpdateSql(aDatabaseAdapter, aTransaction, aByUseTag);
					break;
				case 3:
					doSql(aDatabaseAdapter, getDeleteSql());
					break;
				case 4:
					doQuery(viewName, getViewSql(), aDatabaseAdapter);
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
		    e.printStackTrace();
			cat.warn("Error updating table (" + tableName + "): " + e);
			throw e;
		}

	}


	// aType: 1 = insert, 2 = update, 3 = delete
	public int[] doBatch(DatabaseQuery aDatabaseAdapter, int aType, List<Map<String, Object>> aDataList)
	throws Exception
	{
		// All rows run in one transaction. The chosen builder fills batchFields once, and
		// doBatchSQL binds those parameters for each map in aDataList. An unknown type leaves res
		// null but still calls doCommit(true).
		int[]                  res = null;
		boolean                update = false;
		String                 sql;
		boolean                debugEnabled;

	    debugEnabled = cat.isDebugEnabled();

	    identityValue = null;
		try
		{
			if (cat.isDebugEnabled()) cat.debug(aDatabaseAdapter + " " + this + " " + tableName + " doInsertSql: start");
			aDatabaseAdapter.doTransaction();

			sql = null;
			switch (aType)
			{
				case 1:
					sql = getInsertSql(false);
					if (debugEnabled) cat.debug("doInsertSql: sql = " + sql);
					break;

				case 2:
				    // Uses the same exact "SQLServer" name test as doUpdateSql.
				    String vendorName = aDatabaseAdapter.getDBAccess().getVendorName();
				    
				    boolean sqlServer = false;
				    if (vendorName.equals("SQLServer"))
				        sqlServer = true;
				    
					sql = getUpdateSql(false, sqlServer);
					if (debugEnabled) cat.debug("doUpdateSql: sql = " + sql);
					break;
				case 3:
					sql = getDeleteSql();
					break;
				default:
					break;
			}

			if (sql != null)
			{
				res = aDatabaseAdapter.doBatchSQL(sql, batchFields, aDataList);
			}

			update = true;
		}
		finally
		{
			if (cat.isDebugEnabled()) cat.debug(aDatabaseAdapter + " " + this + " " + tableName + " doInsertSql: committed");
			aDatabaseAdapter.doCommit(update);
			if (cat.isDebugEnabled()) cat.debug("doInsertSql: committed");
		}
		return res;
	}


	/**
	 * Drops every reference, so any later method that touches fields or fieldMap throws
	 * NullPointerException. Calling it again does nothing more, because each block checks for null
	 * first.
	 */
	public void cleanUp()
	{
		if (dbTableUtil != null)
		{
			dbTableUtil.cleanUp();
			dbTableUtil = null;
		}

		if (fields != null)
		{
			fields.clear();
			fields = null;
		}

		if (batchFields != null)
		{
		    batchFields.clear();
		    batchFields = null;
		}
		
		if (fieldMap != null)
		{
			fieldMap.clear();
			fieldMap = null;
		}

		identityValue = null;
		primaryKeyParam = null;
		tableName = null;
		viewName = null;
		poolName = null;
		viewSql = null;
		insertSql = null;
		updateSql = null;
		deleteSql = null;
		identitySequence = null;
	}
}
