package com.cs.software.engine.timer;

import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DatabaseQuery;
import com.cs.software.engine.datastore.database.TableAccess;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored timers: one cs_dataflow_timer row a timer, in the pool named by Variables.DS_MYSQL.
 */
public class TimerQueue
{
    private static final int DEF_ERROR_CODE = -9119;
    private static final String TIMER_TABLE = "cs_dataflow_timer";
    private static final int INSERT = 1;
    private static final int DELETE = 3;

    private DatabaseQuery databaseQuery;
    private TableAccess timerTable;

    public TimerQueue() throws Exception
    {
        databaseQuery = new DatabaseQuery(Variables.DS_MYSQL);
        timerTable = new TableAccess(Variables.DS_MYSQL, TIMER_TABLE);
    }

    /**
     * Inserts the timer's row; keys that are not columns are ignored.
     *
     * @return the TIMERID of the new row
     */
    public synchronized Long updateTimerQueues(Map<String, Object> aRow, Long anUserId) throws Exception
    {
        timerTable.applyTableData(databaseQuery, INSERT, aRow);
        return timerTable.getIdentityLongValue();
    }

    /**
     * Deletes the timer's row.
     */
    public synchronized void clearTimerEvent(Long aTimerId) throws Exception
    {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("TIMERID", aTimerId);
        timerTable.applyTableData(databaseQuery, DELETE, row);
    }

    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }
}
