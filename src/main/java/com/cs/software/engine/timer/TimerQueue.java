package com.cs.software.engine.timer;

import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored timers: one cs_dataflow_timer row a timer, in the pool named by Variables.DS_MYSQL.
 */
public class TimerQueue
{
    private static final int DEF_ERROR_CODE = -9119;
    private static final String TIMER_TABLE = "cs_dataflow_timer";

    private DataStoreUtil dataStore;

    public TimerQueue() throws Exception
    {
        dataStore = new DataStoreUtil();
        // Every timer row goes to the DS_MYSQL pool.
        dataStore.setDataStorePoolName(Variables.DS_MYSQL);
    }

    /**
     * Inserts the timer's row (updates it when the row holds its TIMERID); keys that are not
     * columns are ignored.
     *
     * @return the TIMERID of the row
     */
    public synchronized Long updateTimerQueues(Map<String, Object> aRow, Long anUserId) throws Exception
    {
        // Both methods share the one DataStoreUtil, so they are synchronized on this queue.
        dataStore.SaveData(TIMER_TABLE, aRow, anUserId);
        // The id is read from aRow once the save is done, so the caller's map is what carries it.
        return (Long)aRow.get("TIMERID");
    }

    /**
     * Deletes the timer's row.
     */
    public synchronized void clearTimerEvent(Long aTimerId) throws Exception
    {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("TIMERID", aTimerId);
        // The delete row holds only the key and the delete marker.
        row.put(DataStoreUtil.DELETE_RECORD, Boolean.TRUE);
        dataStore.SaveData(TIMER_TABLE, row, null);
    }

    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }
}
