/*
 * Base TimerTask for engine-scheduled jobs: init takes a private copy of the data map and pulls
 * the TimerMessage from it, and subclasses override run to do the work. The same data map doubles
 * as the row that saveTaskToDatabase and removeTaskFromDatabase write to cs_dataflow_timer. The
 * datastore on the MySQL pool is created lazily by each method that needs it. cleanUp shuts it
 * down and drops the map, so it belongs after any save or remove.
 */
package com.cs.software.engine.timer;

import com.cs.software.api.TimerTaskIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.util.ClassCache;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class TimerTaskBase extends TimerTask implements TimerTaskIntf
{
    private static final String LoadAdminIdRefName = "LoadAdminId";
    private static final String LoadAdminIdSql = 
        "SELECT USERID FROM cs_security_user WHERE LOGINID LIKE 'admin@%'";
    protected Map<String, Object> dataMap;
    private DataStoreUtil dataStore;
    protected TimerMessage timerMsg;
    protected ClassCache classCache;
    protected Long timerId;
    protected Long adminId;
    
    public void run()
    {
    	// does nothing by default
    }
    
    public void init(Map<String, Object> aData) throws Exception
    {
    	// A shallow copy: adding keys here leaves the caller's map unchanged, though the values
    	// are shared; a missing TIMER_MESSAGE leaves timerMsg null.
    	dataMap = new HashMap<String, Object>(aData);
    	timerMsg = (TimerMessage)dataMap.get("TIMER_MESSAGE");
    }
    
    public TimerMessage getTimerMessage()
    {
    	return timerMsg;
    }
    
    public Long getTimerId()
    {
    	return timerId;
    }
    
    public void setTimerId(Long aTimerId)
    {
    	timerId = aTimerId;
    }

    public void saveTaskToDatabase(Long anUserId) throws Exception
    {
		if (dataStore == null)
		{
			dataStore = new DataStoreUtil();
			dataStore.setDataStorePoolName(Variables.DS_MYSQL);
		}
        dataStore.SaveData("cs_dataflow_timer", dataMap, anUserId);
    }
    
    public void removeTaskFromDatabase(Long anUserId) throws Exception
    {
		if (dataStore == null)
		{
			dataStore = new DataStoreUtil();
			dataStore.setDataStorePoolName(Variables.DS_MYSQL);
		}
		// The delete flag stays in dataMap afterwards, so a later saveTaskToDatabase on this task
		// also carries it.
		dataMap.put(DataStoreUtil.DELETE_RECORD, new Boolean(true));
        dataStore.SaveData("cs_dataflow_timer", dataMap, anUserId);
    }
    
    public void cleanUp() throws Exception
    {
    	if (dataStore != null)
    	{
    		dataStore.shutdown();
    	}
    	dataStore = null;
    	if (dataMap != null)
    	{
    		dataMap.clear();
    	}
    	dataMap = null;
    }

    /**
     * Returns its argument as is.
     */
    public String getPassword(String anEncryptedPassword)
    {
        if (classCache == null) { classCache = new ClassCache(); }
    	return anEncryptedPassword;
    }
    
    /**
     * Loads the id of the first user whose login starts with admin@ and caches it, so the query
     * runs once per task; when no row matches, adminId stays null and the next call queries again.
     */
    protected void setAdmin() throws Exception
    {
		if (dataStore == null)
		{
			dataStore = new DataStoreUtil();
			dataStore.setDataStorePoolName(Variables.DS_MYSQL);
		}
	    if (adminId == null)
	    {
	        DataView view = dataStore.getData(LoadAdminIdRefName, LoadAdminIdSql, null);
	        if (view.getRowCount() > 0)
	        {
	            adminId = (Long) view.getField(0, "USERID");
	        }
	        view.clearTableData();
	    }
    }

}
