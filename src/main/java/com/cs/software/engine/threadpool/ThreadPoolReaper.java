package com.cs.software.engine.threadpool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ThreadPoolReaper calls ThreadMgr.reapThreads() once every period until it is closed,
 * so idle workers above each pool's minimum are stopped.
 */

public class ThreadPoolReaper extends Thread {

	private static Logger cat = LoggerFactory.getLogger(ThreadPoolReaper.class.getName());

	private ThreadMgr threadMgr;
	private long period;
	/**
	 * Read and written only under the object's lock, since run and close are both synchronized.
	 */
	private boolean running;

	/**
	 * Constructor
	 *
	 * @param aThreadMgr - manager whose pools are reaped
	 * @param aSeconds - seconds between two reaps
	 */

	public ThreadPoolReaper(ThreadMgr aThreadMgr,int aSeconds) {
		super("ThreadPoolReaper");
		this.threadMgr = aThreadMgr;
		// The 1000L makes the product a long; a period of 0 makes wait(0) wait until close.
		this.period = aSeconds * 1000L;
		this.running = true;
		// As a daemon it does not keep the JVM running.
		setDaemon(true);
	}

	public synchronized void run() {
		while (running) {
			try {
				// wait releases the lock, so close can get in, and its notify ends the wait early.
				wait(period);
			} catch(InterruptedException e) {
				break;
			}
			// Checked again so that a close during the wait skips the reap.
			if (running) {
				if (cat.isDebugEnabled())
					cat.debug("reaping idle threads");
				// The reap runs while the lock is held, so close blocks until it ends.
				threadMgr.reapThreads();
			}
		}
	}

	/**
	 * Stops the reaper; a reap in progress finishes first.
	 */

	public synchronized void close() {
		running = false;
		notify();
	}

} // ** ThreadPoolReaper **
