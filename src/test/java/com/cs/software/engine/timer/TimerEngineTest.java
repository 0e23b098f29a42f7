/*
 * Runs TimerEngine against the MySQL-type pool configured from TestPool settings. It checks that a
 * stored timer is loaded and fired once, and that sent timers are stored and fired, with the
 * one-shot data flow's row removed. It checks that a task saves and removes its own row and finds
 * an admin user, and that main, run twice in separate JVMs, stores a timer and then deals with it.
 * CountingTask keeps fire counts in a static map that the tests poll. The stored-timer test has
 * order 1, so its row exists before any other test in this class calls TimerEngine.getInstance.
 */
package com.cs.software.engine.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.api.Variables;
import com.cs.software.engine.dataflow.TimerTaskDataFlow;
import com.cs.software.engine.dataflow.services.JavaScript;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.datastore.TestPool;
import com.cs.software.engine.threadpool.PoolMgr;
import com.cs.software.engine.threadpool.ThreadMgr;
import com.cs.software.engine.threadpool.WorkerThreadQueue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the timer engine against the MariaDB server of scripts/mariadb.sh. Every row this class
 * stores carries a FIRMID of its own run (or, for main's, no FIRMID) and is deleted at the end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TimerEngineTest
{
    /**
     * RUN is negative and differs between runs: minus one minus the time modulo 10^9. A time of
     * 5000123456 gives -1 - 123456 = -123457. The firm ids RUN down to RUN - 4 used below
     * therefore never overlap ids of zero or above.
     */
    private static final long RUN = -1 - System.currentTimeMillis() % 1000000000L;
    private static final String DATA_FLOW = TimerTaskDataFlow.class.getName();
    private static DataStoreUtil dataStore;

    /** Counts its firings by the __Firm ID of its message, and stops after the third. */
    public static class CountingTask extends TimerTaskBase
    {
        /**
         * Concurrent and static because timer threads write it while the test thread reads it.
         * Keys are strings because, as TimerMessageTest shows, a Long param comes back as a String
         * after the CSV round trip, and both forms map to the same key.
         */
        static final Map<String, AtomicInteger> FIRED = new ConcurrentHashMap<String, AtomicInteger>();

        @Override
        public void run()
        {
            String firm = String.valueOf(timerMsg.getParam("__Firm ID"));
            // The third firing cancels the task, so repeating timers stop after three and a test
            // can wait for that count.
            if (FIRED.computeIfAbsent(firm, k -> new AtomicInteger()).incrementAndGet() == 3)  { cancel(); }
        }

        /**
         * Returns 0 for a firm that has not fired yet, so polling before the first firing works.
         */
        static int fired(long aFirm)
        {
            AtomicInteger count = FIRED.get(String.valueOf(aFirm));
            return count == null ? 0 : count.get();
        }
    }

    @BeforeAll
    public static void connect() throws Exception
    {
        dataStore = new DataStoreUtil();
        dataStore.connectToDB(TestPool.settings(Variables.DS_MYSQL));
        dataStore.setDataStorePoolName(Variables.DS_MYSQL);
    }

    @AfterAll
    public static void cleanUp() throws Exception
    {
        // The band RUN - 9 to RUN covers every FIRMID this class stores. Main's rows have no
        // FIRMID and are deleted by their own test.
        dataStore.doSql("DELETE FROM cs_dataflow_timer WHERE FIRMID BETWEEN ? AND ?", Arrays.asList(RUN - 9, RUN));
    }

    private static TimerMessage timer(String aClassName, long aFirm, long anEndIn, long anInterval)
    {
        // The timer starts now and ends anEndIn ms later, so a negative value puts the end in the
        // past. The interval is the repeat gap in ms, and 0 is used here for timers expected to
        // fire once.
        TimerMessage msg = new TimerMessage("Data Flow", aClassName, 1L);
        Date now = new Date();
        msg.setStartDate(now);
        msg.setEndDate(new Date(now.getTime() + anEndIn));
        msg.setRepeatInterval(anInterval);
        msg.setParam("__Firm ID", aFirm);
        return msg;
    }

    private static DataView rows(String aWhere, Object... aParams) throws Exception
    {
        // Each query has its own name, because the metadata of a query is kept under its name.
        return dataStore.getData("TimerEngineTest " + aWhere, "SELECT * FROM cs_dataflow_timer WHERE " + aWhere, Arrays.asList(aParams));
    }

    private static void waitFor(BooleanSupplier aCondition) throws Exception
    {
        // Waits up to 20 seconds in 100 ms steps, then asserts, so a condition that never holds
        // fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!aCondition.getAsBoolean() && System.currentTimeMillis() < end)  { Thread.sleep(100); }
        assertTrue(aCondition.getAsBoolean());
    }

    private static int count(String aWhere, Object... aParams)
    {
        try
        {
            return rows(aWhere, aParams).getRowCount();
        }
        catch (Exception e)
        {
            // The checked exception is wrapped so count can be called inside a BooleanSupplier
            // lambda.
            throw new IllegalStateException(e);
        }
    }

    @Test
    @Order(1)
    public void storedTimerIsLoadedAndFiredOnce() throws Exception
    {
        // The stored timer ended a second ago and does not repeat. The test expects it to fire
        // exactly once after loading, not zero times and not twice.
        TimerMessage past = timer(CountingTask.class.getName(), RUN, -1000, 0);
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("TIMERCLASS", past.getClassName());
        row.put("TIMERMESSAGE", past.toString());
        row.put("ENDDATE", past.getEndDate());
        row.put("REPEATINTERVAL", 0L);
        row.put("FIRMID", RUN);
        // The row is stored through TimerQueue before TimerEngine.getInstance is called below, and
        // the firing that follows comes from that row.
        new TimerQueue().updateTimerQueues(row, 1L);

        TimerEngine.getInstance();
        waitFor(() -> CountingTask.fired(RUN) > 0);
        // The extra pause gives a second firing time to show up, so the count of 1 means once
        // rather than at least once.
        Thread.sleep(300);
        assertEquals(1, CountingTask.fired(RUN));
    }

    @Test
    public void sentTimersAreStoredAndFire() throws Exception
    {
        // The data flow: a JavaScript pool fed from the queue that TimerTaskDataFlow writes.
        ThreadMgr tm = ThreadMgr.getInstance("timerTest");
        tm.setPoolMgr("dataFlow", JavaScript.class.getName(), 1, 1, 5);
        PoolMgr pool = tm.getPoolMgr("dataFlow");
        // The feeder needs its service data set and init called before start, or it has nothing to
        // feed the pool with.
        WorkerThreadQueue feeder = new WorkerThreadQueue(pool, "timerFeeder", new JavaScript());
        feeder.setServiceData(pool.getPoolServiceData(feeder.getName()));
        feeder.init();
        feeder.start();
        try
        {
            TimerEngine engine = TimerEngine.getInstance();
            // A one-shot data-flow timer with a false script. Once the pool runs it, its error
            // code becomes 1 and its stored row is removed.
            TimerMessage once = timer(DATA_FLOW, RUN - 1, 1000, 0);
            once.setParam("Java Script", "1 == 2");
            engine.sendMessage(once);
            // Repeats every 100 ms with an end equal to its start, yet the test still waits for
            // three firings.
            engine.sendMessage(timer(CountingTask.class.getName(), RUN - 2, 0, 100));
            // Without a start date a repeating timer starts one interval from now and still repeats.
            TimerMessage noStart = timer(CountingTask.class.getName(), RUN - 4, 0, 100);
            noStart.setStartDate(null);
            engine.sendMessage(noStart);
            // By the time runEngine returns, each sent timer has a stored row under its firm id,
            // as the next two checks require.
            engine.runEngine();
            assertEquals(1, count("FIRMID = ?", RUN - 1));
            assertEquals(1, count("FIRMID = ?", RUN - 2));

            // The script's false result sets error code 1 once the pool has run the message.
            waitFor(() -> once.getErrorCode() == 1);
            // Only the one-shot timer's row is required to disappear; the repeating timers are
            // checked by their fire counts.
            waitFor(() -> count("FIRMID = ?", RUN - 1) == 0);
            waitFor(() -> CountingTask.fired(RUN - 2) == 3);
            waitFor(() -> CountingTask.fired(RUN - 4) == 3);
        }
        finally
        {
            // Stopping the feeder and the pool in finally leaves no worker threads running after
            // the test, whether it passed or not.
            feeder.shutdown();
            tm.shutdownPoolMgr("dataFlow");
        }
    }

    @Test
    public void taskSavesAndRemovesItsRowAndFindsTheAdmin() throws Exception
    {
        // A bare TimerTaskBase is initialised from a map holding the message, the class name and
        // the firm id.
        TimerTaskBase task = new TimerTaskBase();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("TIMER_MESSAGE", timer(DATA_FLOW, RUN - 3, 0, 0));
        data.put("TIMERCLASS", DATA_FLOW);
        data.put("FIRMID", RUN - 3);
        task.init(data);
        // Save and remove use the same user id, and the row count for the firm goes from 1 to 0.
        task.saveTaskToDatabase(1L);
        assertEquals(1, count("FIRMID = ?", RUN - 3));
        task.removeTaskFromDatabase(1L);
        assertEquals(0, count("FIRMID = ?", RUN - 3));

        // The login contains RUN, so the inserted user is new for this run and is deleted
        // afterwards. setAdmin only has to find some user whose login starts with "admin@", not
        // necessarily this one.
        String login = "admin@timer" + RUN + ".test";
        dataStore.doSql("INSERT INTO cs_security_user (LOGINID) VALUES (?)", Arrays.asList(login));
        try
        {
            task.setAdmin();
            // adminId is the user id setAdmin found, looked up here to check its login.
            DataView admin = dataStore.getData("TimerEngineTestAdmin", "SELECT LOGINID FROM cs_security_user WHERE USERID = ?", Arrays.asList(task.adminId));
            assertTrue(admin.getFieldStr(0, "LOGINID").startsWith("admin@"));
        }
        finally
        {
            dataStore.doSql("DELETE FROM cs_security_user WHERE LOGINID = ?", Arrays.asList(login));
        }
    }

    private static Process startMain() throws Exception
    {
        // Starts TimerEngine's main in a new JVM with this JVM's java binary and class path.
        // Output is merged and discarded, so an unread pipe cannot stall the child.
        String java = System.getProperty("java.home") + "/bin/java";
        return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), TimerEngine.class.getName())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    @Test
    public void mainStoresItsTimerAndFiresItWhenStartedAgain() throws Exception
    {
        // The highest TIMERID before starting separates main's new rows, which have no FIRMID and
        // the data flow class, from older ones. On an empty table MAX is null and 0 is used.
        DataView max = dataStore.getData("TimerEngineTestMax", "SELECT MAX(TIMERID) AS MAXID FROM cs_dataflow_timer", null);
        Object before = max.getField(0, "MAXID");
        long last = before == null ? 0L : ((Number)before).longValue();
        String mains = "TIMERID > ? AND FIRMID IS NULL AND TIMERCLASS = ?";
        Process first = startMain();
        try
        {
            // The first process is stopped as soon as its timer row exists.
            waitFor(() -> count(mains, last, DATA_FLOW) > 0);
        }
        finally
        {
            first.destroy();
            first.waitFor();
        }
        Object timerId = rows(mains, last, DATA_FLOW).getField(0, "TIMERID");
        // Setting ENDDATE to the epoch puts the stored timer's end in the past. The second run is
        // then expected to pick it up and delete its row.
        dataStore.doSql("UPDATE cs_dataflow_timer SET ENDDATE = ? WHERE TIMERID = ?", Arrays.asList(new Date(0L), timerId));

        Process second = startMain();
        try
        {
            waitFor(() -> count("TIMERID = ?", timerId) == 0);
        }
        finally
        {
            second.destroy();
            second.waitFor();
            // Rows from both runs are deleted here because they have no FIRMID and so fall outside
            // the band cleanUp removes.
            dataStore.doSql("DELETE FROM cs_dataflow_timer WHERE " + mains, Arrays.asList(last, DATA_FLOW));
        }
    }
}
