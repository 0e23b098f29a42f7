/*
 * Schedules timer tasks on one shared java.util.Timer, both from rows stored in cs_dataflow_timer
 * at startup and from incoming timer messages. The first construction runs init, which opens a
 * datastore on the MySQL pool. It then calls loadPriorTimers, which rebuilds each stored task by
 * class name through ClassCache and feeds it the row plus a parsed TimerMessage. processTimer does
 * the same for a new message, but first records it through TimerQueue to get a timer id. Both
 * paths end in runTimer, which picks a one-shot delay or a repeating schedule from the start, end
 * and interval values, so task classes must extend TimerTaskBase.
 */
package com.cs.software.engine.timer;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.Schema;
import com.cs.software.api.TimerTaskIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.EngineBase;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.util.ClassCache;
import com.cs.software.engine.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerEngine
    extends EngineBase
{
	private static final long serialVersionUID = -2069659899655155675L;
	private static final Logger cat = LoggerFactory.getLogger(TimerEngine.class.getName());
	private static final String	ENGINE_NAME = "Timer Engine";
	private static final String TimerReloadSql =
		"SELECT * FROM cs_dataflow_timer";
    private static final String TimerReloadRefName = "TimerReloadRefName";
    /**
     * Set by the first constructor call, whether it comes through getInstance or a direct new.
     */
    private static TimerEngine theEngine = null;
    private DataStoreUtil dataStore;
    /**
     * Created on the first runTimer call and shared by every task, so tasks run one after another
     * on its single background thread and a long task delays the rest.
     */
    private Timer	timerThread;
    /**
     * Created lazily by processTimer or by the fallback in runTimer; it keeps the stored timer
     * records keyed by timer id.
     */
    private TimerQueue timerQueue;

    /**
     * Lazily creates the shared engine; the constructor of the first instance runs init, so
     * stored timers are loaded and scheduled once.
     */
    public static synchronized TimerEngine getInstance() throws Exception
    {
        if (theEngine == null)
        {
            theEngine = new TimerEngine();
        }
        return theEngine;
    }

    /**
     * Only the first instance registers itself as theEngine and runs init; a later new
     * TimerEngine() skips init, so its dataStore stays null until init is called.
     */
    public TimerEngine() throws Exception
    {
        super();
        setInfo(ENGINE_NAME, "1.0");
        if (theEngine == null)
        {
            theEngine = this;
            this.init();
        }
    }

    /**
     * An existing datastore is reused, so calling init again only reloads, and each reload
     * schedules every stored row again as a new task object.
     */
    public void init() throws Exception
    {
    	if (dataStore == null)
    	{
    		dataStore = new DataStoreUtil();
    		dataStore.setDataStorePoolName(Variables.DS_MYSQL);
    	}
        loadPriorTimers();
    }

    /**
     * Engine entry point for queued messages; processTimer casts the message, so anything but a
     * TimerMessage fails there.
     */
    public void doJob(MessageIntf aMsg) throws Exception
    {
        processTimer(aMsg);
    }
    
    public void loadPriorTimers() throws Exception
    {
        if (classCache == null) { classCache = new ClassCache(); }
    	DataView view = dataStore.getData(TimerReloadRefName, TimerReloadSql, null);
    	Map<String, Object> row;
    	for (int i = 0; i < view.getRowCount(); i++)
    	{
    	    row = view.getDataMap(i);
    	    // The pool name is added so that a reloaded task gets the same init keys that
    	    // processTimer supplies for a new one.
    	    row.put("DATABASEPOOLNAME", dataStore.getDataStorePoolName());
    	    String className = (String)row.get("TIMERCLASS");
    	    if (className == null || className.equals(""))  { continue; }
        	// generateObject returns null when the class cannot be loaded or instantiated, and the
        	// row is then skipped without an error.
        	TimerTaskIntf timerTask = (TimerTaskIntf) classCache.generateObject(className);
            if (timerTask != null)
            {
                // restart a timer stored in the database
                TimerMessage timerMsg = new TimerMessage();
                String timerStr = (String)row.get("TIMERMESSAGE");
                // The stored CSV text is parsed back into a message and put under TIMER_MESSAGE,
                // the key TimerTaskBase.init reads.
                timerMsg.setCSVStr(timerStr);
                row.put("TIMER_MESSAGE", timerMsg);
                timerTask.init(row);
                // get time fields
                Date startDate = (Date)row.get("STARTDATE");
                Date endDate = (Date)row.get("ENDDATE");
                // A null REPEATINTERVAL is taken by runTimer as 0, a one-shot timer.
                Long repeatInterval = (Long)row.get("REPEATINTERVAL");
                // send object to timer
                timerTask.setTimerId((Long)row.get("TIMERID"));
                // The cast throws ClassCastException for a class that implements TimerTaskIntf
                // without extending TimerTaskBase, which stops the loop for the remaining rows.
                runTimer((TimerTaskBase)timerTask, startDate, endDate, repeatInterval); 
            }
    	}
    	view.clearTableData();
    }

    public void processTimer(MessageIntf aMsg) throws Exception
    {
        if (cat.isDebugEnabled())
        {
        	cat.debug("Engine start: " + aMsg);
        }
        if (classCache == null)
        {
            classCache = new ClassCache();
        }
        try
        {
        	// A message of another type throws ClassCastException here; it is logged and rethrown
        	// below.
        	TimerMessage timerMsg = (TimerMessage)aMsg;
            Map<String, Object> data = new HashMap<String, Object>();
        	data.put("TIMER_MESSAGE", timerMsg);
        	data.put("DATABASEPOOLNAME", Variables.DS_MYSQL);
            String className = timerMsg.getClassName();
            // With no class name, nothing is recorded or scheduled.
            if (className == null || className.equals(""))  { return; }
			TimerTaskIntf timerTask = (TimerTaskIntf) classCache.generateObject(className);
			// receive data for timer and start it running
            if (timerTask != null)
            {
            	timerTask.init(data);
            	// get time fields
            	Date startDate = timerMsg.getStartDate();
            	Date endDate = timerMsg.getEndDate();
            	Long repeatInterval = timerMsg.getRepeatInterval();
	        	// populate timer queue fields
	        	Map<String, Object> timerRow = new HashMap<String, Object>();
	        	Long userId = timerMsg.getUserId();
	        	String timerStr = timerMsg.toString();
	        	// The row holds the columns loadPriorTimers reads back (TIMERCLASS, TIMERMESSAGE,
	        	// the dates and the interval), so this timer can be rebuilt after a restart.
	        	timerRow.put("UPDATED", Schema.NOTUPDATEDFLAG);
	        	timerRow.put("TIMERMESSAGE", timerStr);
	        	timerRow.put("STARTDATE", startDate);
	        	timerRow.put("ENDDATE", endDate);
	        	timerRow.put("REPEATINTERVAL", repeatInterval);
	        	timerRow.put("FIRMID", timerMsg.getParam("__Firm ID"));
	        	timerRow.put("COMPANYID", timerMsg.getParam("__Company ID"));
	        	timerRow.put("JOBIDENTIFIER", timerMsg.getJobIdentifier());
	        	timerRow.put("LOOKUPID_JOBTYPE", timerMsg.getJobType());
	        	timerRow.put("TIMERCATEGORY", "Data Flow");
	        	timerRow.put("TIMERCLASS", className);
	        	timerRow.put("DATAFLOWQUEUEID", timerMsg.getDataFlowQueueId());
	        	timerRow.put("DATAFLOWSERVICEID", timerMsg.getParam("DATAFLOWSERVICEID"));
	        	timerRow.put("DATAFLOWNAME", timerMsg.getCurrentDataFlow());
	        	if (timerQueue == null)
	        	{
	        		timerQueue = new TimerQueue();
	        	}
	        	// The record is stored before scheduling so the task already carries its id when
	        	// it runs, and so the fallback in runTimer can clear the record by that id.
	        	Long timerId = timerQueue.updateTimerQueues(timerRow, userId);
	        	timerMsg.setTimerId(timerId);
        		// start timer
        		timerTask.setTimerId(timerId);
        		runTimer((TimerTaskBase)timerTask, startDate, endDate, repeatInterval); 
            }
        }
        catch (Exception e)
        {
        	// If updateTimerQueues fails, nothing has been scheduled; the caller still sees the
        	// exception.
        	cat.error("Error processing timer: ", e);
        	throw e;
        }
        finally 
        {
            if (cat.isDebugEnabled())
            {
            	cat.debug("Engine Finish: " + aMsg);
            }
        }
    }
    
    /**
     * Repeat interval 0 or null means a one-shot task that fires at the end time, or at once if
     * that time has passed; a nonzero interval repeats from the start date, or from now plus one
     * interval when there is no start date.
     */
    private void runTimer(TimerTaskBase aTask, Date aFirstDateTime, Date anEndDateTime, Long aRepeatInterval)
    {
    	if (timerThread == null)
    	{
    		timerThread = new Timer("TimerEngineScheduler");
    	}
		try
		{
	    	// Example: interval 0 and an end time 60 s ahead give a delay of 60000 ms, so the task
	    	// runs once about a minute later.
	    	if (aRepeatInterval == null || aRepeatInterval == 0)
	    	{
	    		if (anEndDateTime == null)
	    		{
	    			// no end time and no repeat, so nothing is scheduled
	    		}
	    		else
	    		{
	    			Date currentDate = new Date();
	    			long delay = anEndDateTime.getTime() - currentDate.getTime();
	    			// An end time 5 s in the past gives -5000, which is clamped to 0 so the task
	    			// runs at once; Timer.schedule rejects a negative delay.
	    			if (delay < 0)  { delay = 0; }
	    			timerThread.schedule(aTask, delay);
	    		}
	    	}
	    	else
	    	{
	    		if (aFirstDateTime != null)
	    		{
	    			// A start date already past makes the first run immediate; after that, runs
	    			// are spaced one interval apart, measured from each actual run.
	    			timerThread.schedule(aTask, aFirstDateTime, aRepeatInterval);
	    		}
	    		else
	    		{
	    			// Example: an interval of 30000 gives a first run 30 s from now, then one
	    			// every 30 s.
	    			timerThread.schedule(aTask, aRepeatInterval, aRepeatInterval);
	    		}
	    	}
		}
		catch (Exception e)
		{
			// Scheduling failures land here, such as a task instance that is already scheduled or
			// a cancelled timer; the task then runs once right away on the caller's thread.
			e.printStackTrace();
			aTask.run();
			// clear timer from the timer queues
			try
			{
				if (timerQueue == null)
				{
					timerQueue = new TimerQueue();
				}
				// After that single run, the task's queue entry is cleared by its timer id; errors
				// there are printed and not rethrown.
				timerQueue.clearTimerEvent(aTask.getTimerId());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
    }
    
    /**
     * Standalone demo that registers the database pool first, because getInstance loads stored
     * timers while it constructs. It then sends a one-shot timer whose end is 60 s after its start
     * with interval 0, which runTimer fires about a minute later.
     */
    public static void main(String[] args)
    {
    	try
    	{
    		Map<String, String> dbMap = new HashMap<String, String>();
    		dbMap.put("PoolName", Variables.DS_MYSQL);
    		dbMap.put("DatabaseClassName", "com.cs.software.engine.datastore.database.MySql");
    		dbMap.put("DatabaseName", "MyDb");
    		dbMap.put("IPAddr", "localhost");
    		dbMap.put("PortNumber", "3306");
    		dbMap.put("User", "root");
    		dbMap.put("Password", "mypassword");
    		dbMap.put("Encrypted", "false");
    		dbMap.put("EncryptClassName", "");
    		
    		DataStoreUtil dataStore = new DataStoreUtil();
    		dataStore.connectToDB(dbMap);
    		TimerEngine engine = getInstance();
    		TimerMessage timer = new TimerMessage("Data Flow", "com.cs.software.engine.dataflow.TimerTaskDataFlow", new Long(1));
    		Date startDate = new Date();
    		DateUtil dateUtil = new DateUtil();
    		timer.setStartDate(startDate);
    		Date endDate = dateUtil.addSeconds(startDate, 60);
    		timer.setEndDate(endDate);
    		timer.setRepeatInterval(0L);
    		engine.sendMessage(timer);
    		engine.runEngine();
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		System.exit(1);
    	}
    }

}
