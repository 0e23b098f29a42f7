/*
 * Pulls messages from a queue reader instead of waiting for the pool to wake it. The constructor
 * creates the queue and gets a reader for it. run loops while the running flag is set, reads one
 * message per pass and hands any non-null message to the pool manager's performWork. shutdown
 * clears the flag and shuts the reader.
 */
package com.cs.software.engine.threadpool;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.queue.QueueMgr;
import com.cs.software.engine.queue.QueueReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkerThreadQueue is the base class used from which threading support for ServicesIntf
 * is implemented.
 *
 */

public class WorkerThreadQueue extends WorkerThread {

	private static final int DEF_ERROR_CODE = -9119;
	private static final long serialVersionUID = 1L;
	private static Logger cat = LoggerFactory.getLogger(WorkerThreadQueue.class.getName());

	private QueueReader queueReader;
	private MessageIntf msg;
	private String queueName;

	public WorkerThreadQueue(PoolMgr aPoolMgr,String anId,ServicesIntf aService) {
		super(aPoolMgr,anId,aService);
		QueueMgr qm = QueueMgr.getInstance();
		this.queueName = ""; //TODO set Queue Name
		qm.createQueue(this.queueName);
		// The reader is requested with the queue name, this thread's hash code and the service
		// passed in.
		this.queueReader = qm.getQueueReader(this.queueName,this.hashCode(),aService);
	} 

	/**
	 * Called on Thread.start()
	 */

	public synchronized void run() {
		if (cat.isDebugEnabled())
			cat.debug("WorkerThread started -- " + getName());

		// Setup a loop to monitor for work

		while (isRunning()) { 
			try {
				// A failed read is only printed; msg stays null, since it is reset at the end of
				// every pass, so no work is done and the loop reads again.
				msg = queueReader.getMsg();
			} catch(Exception e1) {
					e1.printStackTrace();
			}

			if (msg != null) { 
				serviceData.setLastActivityTime();
				try {
				setActive(true);
				// Work runs through the pool manager, not through this thread's own service as in
				// the parent's run; if performWork throws, setActive(false) is skipped and the
				// thread stays marked active.
				poolMgr.performWork(msg);
				setActive(false);
				} catch(Exception e) {
				cat.warn("Worker Thread Failed "
					+ "Exception: " + e.toString());
				} 
			} 

			msg = null;
		} // ** isRunning **

		if (cat.isDebugEnabled())
			cat.debug("WorkerThread finished -- " + getName());
	} // ** run **

	/**
	 * The loop ends only after the current getMsg call returns; an exception from the reader's
	 * shutdown is printed, not thrown.
	 */
	public void shutdown() {
		setRunning(false);
		try {
			queueReader.shutdown();
		} catch(Exception e) {
			e.printStackTrace();
		} 
	} // ** shutdown **

	@Override
	public int getDefError() {
		return WorkerThreadQueue.DEF_ERROR_CODE;
	}

} // *** WorkerThreadQueue **
