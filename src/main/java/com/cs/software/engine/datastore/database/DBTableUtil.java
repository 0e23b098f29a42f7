/*
 * Reads a table's column description from the database once per pool and table, keeps it in a
 * static map, and builds INSERT, UPDATE, DELETE and SELECT text with ? placeholders from such a
 * column list. Metadata comes from a query that returns no rows; primary key columns are then
 * moved to the end in key order, identity columns after them, and positions renumbered. Cached
 * lists are never handed out directly: callers get clones, so values they set do not reach the
 * cache. The statement builders fill a caller-supplied list with the parameters in the order of
 * their placeholders, so element i belongs to the i-th ?.
 */
package com.cs.software.engine.datastore.database;

import com.cs.software.api.DataStoreParamIntf;
import com.cs.software.engine.datastore.DBAccessIntf;
import com.cs.software.engine.datastore.DatabaseQuery;
import com.cs.software.engine.datastore.storage.DBMetadata;
import com.cs.software.engine.datastore.storage.TypeDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBTableUtil 
{
	/* Logging */
	private Logger cat = LoggerFactory.getLogger(this.getClass().getName());
	
	/** Caches the specific table information */
	private static Hashtable<String, List<DataStoreParamIntf>> tables = new Hashtable<String, List<DataStoreParamIntf>>(101,0.75f);
    /**
     * The non-identity columns from the first getTableInsertStr call on this instance; reused
     * together with tableInsertStrFull until cleanUp.
     */
    private List<DataStoreParamIntf> batchFieldsInsert;
    /**
     * The built INSERT text; while it is non-null, getTableInsertStr returns it without looking at
     * its arguments.
     */
    private String tableInsertStrFull;

	public DBTableUtil()
	{
	}
    
    /**
     * Drops this instance's stored INSERT so the next getTableInsertStr call rebuilds it; the
     * static metadata cache is left untouched.
     */
    public void cleanUp()
    {
        if (batchFieldsInsert != null)
        {
            batchFieldsInsert.clear();
            batchFieldsInsert = null;
        }
        tableInsertStrFull = null;
    }

	/**
	 * Loads the table's metadata into the static cache if it is absent and discards the returned
	 * list; locking on tables serializes this with every other instance.
	 */
	public synchronized void setTable(String aDBPoolName, String aTableName)
	{
	    synchronized(tables)
	    {
	        getParameters(aDBPoolName, aTableName);
	    }
	}

    /**
     * Forces the next getParameters call for this pool and table to query the database again.
     */
    public synchronized void clearTableMetaData(String aDBPoolName, String aTableName)
    {
        synchronized(tables)
        {
            tables.remove(aDBPoolName + aTableName);
        }
    }

	/**
	 * Later entries with the same name replace earlier ones; Hashtable rejects a null name with a
	 * NullPointerException.
	 */
	public Hashtable<String, DBParam> getParametersHash(List<DBParam> aParameterList)
	{
	    Hashtable<String, DBParam> hash = new Hashtable<String, DBParam>(aParameterList.size()+11,0.75f);

	    for (int i = 0; i < aParameterList.size(); i++)
	    {
	        DBParam db = aParameterList.get(i);
	        hash.put(db.getName(),db);
	    }

	    return hash;
	}

	/**
	 * Same mapping as getParametersHash but in a HashMap, which also accepts a null name.
	 */
	public Map<String, DataStoreParamIntf> getParametersMap(List<DataStoreParamIntf> aParameterList)
	{
	    Map<String, DataStoreParamIntf> hash = new HashMap<String, DataStoreParamIntf>(aParameterList.size()+11,0.75f);

	    for (int i = 0; i < aParameterList.size(); i++)
	    {
	    	DataStoreParamIntf db = aParameterList.get(i);
	        hash.put(db.getName(),db);
	    }

	    return hash;
	}

	/**
	 * Keeps the input order and copies each element through cloneDBParam; for DBParam the copies
	 * carry column metadata but no values.
	 */
	public List<DataStoreParamIntf> cloneParameters(List<DataStoreParamIntf> aParameterList)
	{
		List<DataStoreParamIntf> newList = new ArrayList<DataStoreParamIntf>();

	    for (int i = 0; i < aParameterList.size(); i++)
	    {
	    	DataStoreParamIntf param = aParameterList.get(i);
			newList.add(param.cloneDBParam());
	    }

	    return newList;
	}

	/**
	 * The cache key is the pool name joined directly to the table name with no separator. A hit
	 * returns a clone so the cached list stays private; null means not cached.
	 */
	private synchronized List<DataStoreParamIntf> getFields(String aDBPoolName, String aTableName)
	{
	    synchronized(tables)
	    {
    		List<DataStoreParamIntf> dbList = tables.get(aDBPoolName + aTableName);
    		if (dbList != null)
    		{
    			return cloneParameters(dbList);
    		}

    		return null;
	    }
	}

	/**
	 * A cache hit returns a clone; a miss reads the metadata from the database.
	 */
	public List<DataStoreParamIntf> getParameters(String aDBPoolName, String aTableName) 
	{	
		List<DataStoreParamIntf> dbList = getFields(aDBPoolName,aTableName);
		if (dbList != null)
		{
			return dbList;
		}

		return getParametersInt(aDBPoolName,aTableName);
	}

	/**
	   getParametersInt
	   Inits the list of DBParams with the MetaData for
	   this specific Table name

	   @param aDBPoolName
	   @param aTableName
	   @return List<DataStoreParamIntf>
	*/
	public synchronized List<DataStoreParamIntf> getParametersInt(String aDBPoolName, String aTableName) 
	{
	    // Both the instance lock and the tables lock are held for the whole database round trip,
	    // so concurrent loads of any table wait on each other.
	    synchronized(tables)
	    {
    		List<DataStoreParamIntf> dbList = new ArrayList<DataStoreParamIntf>();

	        try
	        {
                DatabaseQuery dbAdapter = new DatabaseQuery(aDBPoolName);
                StringBuilder sql = null;
    			DBAccessIntf dbAccess = dbAdapter.getDBAccess();
    			dbAdapter.removeMetadata(aTableName);

    			// Limit the result to a single row for MSSqlServer
                if (dbAccess.getVendorName().equals("MSSqlServer"))
                {
                    sql = new StringBuilder("SELECT TOP 1 * FROM ");                                    
                }
                else
                {
                    sql = new StringBuilder("SELECT * FROM ");                        
                }
                sql.append(aTableName);
                // The condition is always false, so the query returns no rows and is run only for
                // its column metadata.
                sql.append(" WHERE ('A' = 'B')");
                
                dbAdapter.setQueryRange(0,1);
    			dbAdapter.doQuery(aTableName,sql.toString());

    			DBMetadata metaDB = (DBMetadata) dbAdapter.getMetadata(aTableName);
    			if (metaDB != null)
    			{
    			    // One parameter per reported column, carrying its name, position, SQL type,
    			    // key and identity flags and the interface field type.
    			    for (int i = 0; i < metaDB.getNumberFields(); i++)
    		        {
    	        	    TypeDB type = (TypeDB) metaDB.getTypeBase(i);
    	        	    DataStoreParamIntf dbParam = new DBParam(type.getColumnName(), type.getColumnPosition(), type.getType(), type.isPrimaryKey(), type.isIdentity());
    	        		dbParam.setDataType(type.getTypeIntf().getFieldType());
    	        	    dbList.add(dbParam);
    		        }
    			}

	            // Insure that the primary key field settings exist and that they are sorted 
	            List<String> primaryKeys = dbAccess.getPrimaryKeys(dbAdapter.getDataSource(),aTableName); 

	            // Becomes true as soon as any key name is returned, even one that matches no
	            // column, which triggers renumbering.
	            boolean reordered = false;
	            // Set the corresponding primary key fields
	            for (int i = 0; i < primaryKeys.size(); i++)
	            {
	            	reordered = true;
	                String colName = primaryKeys.get(i);
	                // A matching column is marked as a key and moved to the end, so keys end up
	                // last in the order they were returned: columns A, B, C, D with keys C, A
	                // become B, D, C, A.
	                for (int x = 0; x < dbList.size(); x++)
	                {
	                	DataStoreParamIntf param = dbList.get(x);
	                	if (colName.equals(param.getName()))
	            		{
	            			param.setPrimaryKey(true);
	            			dbList.remove(x);
	            			dbList.add(param);
	            			break;
	            		}
	                }
	            }	        
	        
                // The column named by the database is marked as identity here, in addition to any
                // already flagged by the metadata.
                String identityColumn = dbAccess.getIdentityColumn(dbAdapter.getDataSource(),aTableName); 
                for (int x = 0; x < dbList.size(); x++)
                {
                		DataStoreParamIntf param = dbList.get(x);
                		if ((identityColumn != null) && (identityColumn.equals(param.getName())))
                		{
                				param.setIdentity(true);
                		}
                		
            			// Identity columns are moved behind everything else, including the keys.
            			if (param.isIdentity())
            			{
            				reordered = true;
            				dbList.remove(x);
            				dbList.add(param); // Make last!
            			}
                }

	            // Positions become 1-based list indexes; with no keys and no identity column the
	            // positions from the metadata are kept.
	            if (reordered)
	            {
	            	// Reset the respective positions
	                for (int x = 0; x < dbList.size(); x++)
	                {
	                	DataStoreParamIntf param = dbList.get(x);
	                	param.setPosition(x+1);
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            // On failure, whatever was collected so far (possibly an empty list) is returned
	            // but not cached, so a later call reads the metadata again.
	            if (!cat.isDebugEnabled())
	                cat.warn("Redirecting exception to log file: " + e);
	            else
	                cat.warn("Redirecting exception to log file: ", e);
	            return dbList;
	        }

	        // The uncloned list goes into the cache and the caller gets a copy, so later value
	        // changes by the caller leave the cache intact.
	        List<DataStoreParamIntf> clonedList = cloneParameters(dbList);
	        tables.put(aDBPoolName + aTableName,dbList);

	        return clonedList;
	    }
	}

	/**
	 * Identity columns are left out. Example: columns ID (identity), NAME, AGE give INSERT INTO T
	 * (NAME, AGE) VALUES (?, ?) and add NAME, AGE to aBatchFields.
	 */
	public String getTableInsertStr(String aTableName, List<DataStoreParamIntf> aList, List<DataStoreParamIntf> aBatchFields)
	{
	    // Once built, the stored text and its field list are returned whatever table and list are
	    // passed, and the parameters appended are the objects from the first call's list.
	    if (tableInsertStrFull != null)
	    {
	        aBatchFields.addAll(batchFieldsInsert);
	        return tableInsertStrFull;
	    }
	    
	    batchFieldsInsert = new ArrayList<DataStoreParamIntf>();
		int i = 0;

		StringBuilder fields = new StringBuilder("INSERT INTO ");
		fields.append(aTableName).append(" (");
		StringBuilder values = new StringBuilder(") VALUES (");

		Iterator<DataStoreParamIntf> it = aList.iterator();
		while (it.hasNext())
		{
			DataStoreParamIntf db = it.next();
			if (db.isIdentity() == false)
			{
				if (i == 0)
				{
					fields.append(db.getName());
					values.append("?");
				}
				else
				{
					fields.append(", " + db.getName());
					values.append(", ?");
				}
				
				i++;
				
				aBatchFields.add(db);
	            batchFieldsInsert.add(db);
			}
		}

		fields.append(values.toString());
		fields.append(")");
		this.tableInsertStrFull = fields.toString();

		return fields.toString();
	}

	/**
	 * Built fresh on each call from only those columns whose use flag is on, still skipping
	 * identity columns.
	 */
	public String getTableInsertSelectiveStr(String aTableName, List<DataStoreParamIntf> aList, List<DataStoreParamIntf> aBatchFields)
	{
		int i = 0;

		StringBuilder fields = new StringBuilder("INSERT INTO ");
		fields.append(aTableName).append(" (");
		StringBuilder values = new StringBuilder(") VALUES (");

		Iterator<DataStoreParamIntf> it = aList.iterator();
		while (it.hasNext())
		{
			DataStoreParamIntf db = it.next();
			if ((db.isUse()) && (db.isIdentity() == false))
			{
				if (i == 0)
				{
					fields.append(db.getName());
					values.append("?");
				}
				else
				{
					fields.append(", " + db.getName());
					values.append(", ?");
				}
				
				i++;
				
				aBatchFields.add(db);
			}
		}

		fields.append(values.toString());
		fields.append(")");

		return fields.toString();
	}

	/**
	 * Non-key, non-identity columns go to SET and key columns to WHERE joined by AND; a key column
	 * goes to WHERE even when it is also an identity.
	 */
	public String getTableUpdateStr(String aTableName, List<DataStoreParamIntf> aList, List<DataStoreParamIntf> aBatchFields, boolean aSqlServer)
	{
		int i = 0;
		int x = 0;

        String hint = "";
        if (aSqlServer)
        {
            // SQL Server row-lock hint, placed right after the table name.
            hint = " WITH(ROWLOCK) ";
        }

		StringBuilder fields = new StringBuilder("UPDATE ");
		fields.append(aTableName).append(hint + " SET ");
		StringBuilder where = new StringBuilder(" WHERE ");

		List<DataStoreParamIntf> keyFields = new ArrayList<DataStoreParamIntf>();

		Iterator<DataStoreParamIntf> it = aList.iterator();
		while (it.hasNext())
		{
			DataStoreParamIntf db = it.next();

			if (db.isPrimaryKey())
			{
				if (x > 0)
				{
					where.append(" AND ");
				}

				where.append(db.getName());
				where.append("= ?");
				
				x++;
				
				keyFields.add(db);
			}
			else if (db.isIdentity() == false)
			{
				if (i > 0)
				{
					fields.append(", ");
				}

				fields.append(db.getName());
				fields.append("= ?");

				i++;

				aBatchFields.add(db);
			}
		}

		fields.append(where.toString());

		// Key parameters come after all SET parameters to match placeholder order: with SET a, b
		// and key k, aBatchFields ends a, b, k.
		aBatchFields.addAll(keyFields);

		return fields.toString();
	}

	/**
	 * Same layout as getTableUpdateStr, but a column whose use flag is off is left out of both SET
	 * and WHERE.
	 */
	public String getTableUpdateSelectiveStr(String aTableName, List<DataStoreParamIntf> aList, List<DataStoreParamIntf> aBatchFields, boolean aSqlServer)
	{
		int i = 0;
		int x = 0;

        String hint = "";
        if (aSqlServer)
        {
            hint = " WITH(ROWLOCK) ";
        }

		StringBuilder fields = new StringBuilder("UPDATE ");
		fields.append(aTableName).append(hint + " SET ");
		StringBuilder where = new StringBuilder(" WHERE ");

		List<DataStoreParamIntf> keyFields = new ArrayList<DataStoreParamIntf>();

		Iterator<DataStoreParamIntf> it = aList.iterator();
		while (it.hasNext())
		{
			DataStoreParamIntf db = it.next();
			if (db.isUse())
			{
				if (db.isPrimaryKey())
				{
					if (x > 0)
					{
						where.append(" AND ");
					}

					where.append(db.getName());
					where.append("= ?");
					
					x++;
					
					keyFields.add(db);
				}
				else if (db.isIdentity() == false)
				{
					if (i > 0)
					{
						fields.append(", ");
					}

					fields.append(db.getName());
					fields.append("= ?");

					i++;

					aBatchFields.add(db);
				}
			}
		}

		fields.append(where.toString());

		aBatchFields.addAll(keyFields);

		return fields.toString();
	}

	/**
	 * Only primary key columns are used, each as a bound condition joined by AND; aBatchFields
	 * receives them in list order.
	 */
	public String getTableDeleteStr(String aTableName, List<DataStoreParamIntf> aList, List<DataStoreParamIntf> aBatchFields)
	{
		int x = 0;

		StringBuilder fields = new StringBuilder("DELETE FROM ");
		fields.append(aTableName);
		fields.append(" WHERE ");

		Iterator<DataStoreParamIntf> it = aList.iterator();
		while (it.hasNext())
		{
			DataStoreParamIntf db = it.next();
			if (db.isPrimaryKey())
			{
				if (x > 0)
				{
					fields.append(" AND ");
				}

				fields.append(db.getName());
				fields.append(" = ?");
				
				x++;
				
				aBatchFields.add(db);
			}
		}

		return fields.toString();
	}

	/**
	 * No binding list is filled; the key columns' order in aList gives the placeholder order.
	 */
	public String getTableSelectStr(String aTableName, List<DataStoreParamIntf> aList)
	{
		int x = 0;

		StringBuilder fields = new StringBuilder("SELECT * ");
		StringBuilder where = new StringBuilder(" FROM ");
		where.append(aTableName).append(" WHERE ");

		Iterator<DataStoreParamIntf> it = aList.iterator();
		while (it.hasNext())
		{
			DataStoreParamIntf db = it.next();

			if (db.isPrimaryKey())
			{
				if (x > 0)
				{
					where.append(" AND ");
				}

				where.append(db.getName());
				where.append("= ?");
				
				x++;
			}
		}

		fields.append(where.toString());

		return fields.toString();
	}
}
