/*
 * Tests ThreadMgr pools that run JavaScript service messages. It covers the outcome of each
 * message, growth of the pool up to its maximum, reaping, shutdown, and counts that stay correct
 * when workers are dropped or cannot be built. It also covers a queue-fed worker that hands
 * messages to a pool. Each test takes its own named ThreadMgr instance. A message carries a
 * one-line script whose true or false result the tests read back as error code 0 or 1.
 */
package com.cs.software.engine.threadpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.engine.DataFlowMessage;
import com.cs.software.engine.dataflow.services.JavaScript;
import com.cs.software.engine.queue.QueueMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

public class ThreadMgrTest {

	/**
	 * A service whose instances cannot be created.
	 */
	public static class Broken extends JavaScript {
		private static final long serialVersionUID = 1L;

		/**
		 * The constructor's exception is what makes performWork throw InstantiationException in
		 * the count test.
		 */
		public Broken() {
			throw new IllegalStateException("broken");
		}
	}

	private static DataFlowMessage script(String aCode) {
		DataFlowMessage msg = new DataFlowMessage();
		msg.setParam("Java Script", aCode);
		// -1 is neither code a script run produces, so a message the pool never ran fails the
		// later equality check.
		msg.setErrorCode(-1);
		return msg;
	}

	/**
	 * Polls every 100 ms for at most 300 tries, about 30 seconds, then asserts, so a condition
	 * that never holds fails the test instead of passing quietly.
	 */
	private static void waitFor(BooleanSupplier aDone) throws InterruptedException {
		for (int i = 0; i < 300 && !aDone.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(aDone.getAsBoolean());
	}

	private static Object poolTotal(PoolMgr aPoolMgr) {
		return aPoolMgr.getServiceData().getParam(ThreadPoolData.TOTAL);
	}

	@Test
	public void poolRunsEachMessageGrowsToMaxReapsAndShutsDown() throws Exception {
		ThreadMgr tm = ThreadMgr.getInstance("poolTest");
		tm.setPoolMgr("js", JavaScript.class.getName(), 1, 2, 5);
		PoolMgr pm = tm.getPoolMgr("js");
		List<DataFlowMessage> msgs = new ArrayList<DataFlowMessage>();
		for (int i = 0; i < 5; i++) {
			// Even indices get a true script and odd ones a false one, so message i must end with
			// error code i % 2. Sending all five without waiting keeps workers busy long enough
			// for the pool to reach two threads.
			msgs.add(script(i % 2 == 0 ? "1 == 1" : "1 == 2"));
			pm.performWork(msgs.get(i));
		}
		waitFor(() -> pm.getTotalProcessed() == 5);
		for (int i = 0; i < 5; i++)
			assertEquals(i % 2, msgs.get(i).getErrorCode());
		assertEquals(2, pm.getMaxTotalThreads());
		assertEquals(2, tm.getTotalThreads());

		// After reaping, the pool's running count, its service data TOTAL and the manager's total
		// all read 1. After shutdown all three read 0, so the three counts must move together.
		tm.reapThreads(true);
		assertEquals(1, pm.getTotalRunning());
		assertEquals(1, poolTotal(pm));
		assertEquals(1, tm.getTotalThreads());

		tm.shutdown();
		assertEquals(0, pm.getTotalRunning());
		assertEquals(0, poolTotal(pm));
		assertEquals(0, tm.getTotalThreads());
	}

	@Test
	public void countsStayTrueWhenWorkersAreDroppedOrNotCreated() throws Exception {
		ThreadMgr tm = ThreadMgr.getInstance("countTest");
		// More idle workers than max: the worker that finishes is dropped instead of pooled.
		tm.setPoolMgr("js", JavaScript.class.getName(), 2, 1, 5);
		PoolMgr pm = tm.getPoolMgr("js");
		pm.performWork(script("1 == 1"));
		waitFor(() -> pm.getTotalProcessed() == 1);
		assertEquals(1, pm.getTotalRunning());
		assertEquals(1, tm.getTotalThreads());
		tm.shutdownPoolMgr("js");

		tm.setPoolMgr("broken", Broken.class.getName(), 0, 1, 5);
		PoolMgr broken = tm.getPoolMgr("broken");
		// A worker that cannot be built makes performWork throw. The pool must then undo its
		// in-process count and record exactly one error.
		assertThrows(InstantiationException.class, () -> broken.performWork(script("1 == 1")));
		assertEquals(0, broken.getInProcess());
		assertEquals(1, broken.getTotalErrorNumber());
	}

	@Test
	public void queueFeederHandsQueuedMessagesToPool() throws Exception {
		ThreadMgr tm = ThreadMgr.getInstance("queueTest");
		tm.setPoolMgr("js", JavaScript.class.getName(), 1, 1, 5);
		PoolMgr pm = tm.getPoolMgr("js");
		// The feeder takes its service data from the pool under its own name and is initialised
		// before it starts, the same order the timer test uses.
		WorkerThreadQueue feeder = new WorkerThreadQueue(pm, "queueFeeder", new JavaScript());
		feeder.setServiceData(pm.getPoolServiceData(feeder.getName()));
		feeder.init();
		feeder.start();
		DataFlowMessage msg = script("1 == 2");
		// The message goes into the queue with the empty name. The pool's processed count reaching
		// 1 shows the feeder picked it up and passed it on.
		QueueMgr.getInstance().getQueueWriter("").putMsg(msg);
		waitFor(() -> pm.getTotalProcessed() == 1);
		// Shutdown followed by a bounded join checks that the feeder thread really exits rather
		// than staying blocked on the queue.
		feeder.shutdown();
		feeder.join(5000);
		assertTrue(!feeder.isAlive());
		tm.shutdownPoolMgr("js");
		assertEquals(1, msg.getErrorCode());
	}
}
