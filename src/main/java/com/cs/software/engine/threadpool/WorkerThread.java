package com.cs.software.engine.threadpool;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.FrameworkBaseThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkerThread is the base class used from which threading support for ServicesIntf
 * is implemented.
 *
 */

public class WorkerThread extends FrameworkBaseThread {

	private static final int DEF_ERROR_CODE = -9119;
	private static final long serialVersionUID = 1L;
	private static Logger cat = LoggerFactory.getLogger(WorkerThread.class.getName());

	protected PoolMgr poolMgr;
	protected ServicesIntf service;
	protected MessageIntf msg;

	public WorkerThread(PoolMgr aPoolMgr,String anId,ServicesIntf aService) {
		setName(anId);
		this.poolMgr = aPoolMgr;
		this.service = aService;
		this.msg = null;
		
		try {
			// A failed priority change is logged and the worker is still built with its default
			// priority.
			this.setPriority(aPoolMgr.getThreadPriority());
		} catch(Exception e) {
			cat.error("Failed to setup context : " + this.poolMgr.getServiceName() +"for this Worker: " + service.getClass().getName());
		}// TODO: Handle error case.
	} 

	/**
	 * init sets wheather we will be running.
	 * so other threads can shutdown this
	 * thread cleanly
	 *
	 */

	public void init() {
		setRunning(true);
	} 

	/**
	 * isActive returns the state of the thread
	 * as either working or not working
	 *
	 * @return boolean - true if working
	 * false if not working
	 */

	public boolean isActive() {
		// Working means the thread is running a service call, not just that the thread is alive.
		return super.isActive();
	} 

	/**
	 * wake is called from poolmgr to notify
	 * workerthread that there is work to do.
	 *
	 * @param aMsg - MessageIntf of work to do
	 */

	synchronized void wake(MessageIntf aMsg) {
		// The message is set while holding the monitor; run() releases it only inside wait(), so
		// the handoff cannot be lost between the null check and wait().
		this.msg = aMsg;
		notify();
	} 

	/**
	 * getLastUse gets the LastActivityTime
	 * so a reaper thread can keep track of
	 * idle threads
	 */

	public long getLastUse() {
		return serviceData.getLastActivityTime();
	} 

	/**
	 * stopThread sets the running var to false
	 * so we exit cleanly
	 */

	synchronized void stopThread() {
		// notify wakes the loop from wait() so it sees running false and exits instead of blocking
		// forever.
		setRunning(false);
		notify();
	} 

	public ServicesIntf getServiceIntf() {
		return this.service;
	} 

	/**
	 * Called on Thread.start()
	 */

	public synchronized void run() {
		if (cat.isDebugEnabled())
			cat.debug("WorkerThread started -- " + getName());

		// Setup a loop to monitor for work

		while (isRunning()) { 
			if (msg == null) { 
				try {
					// A spurious wakeup with msg still null falls through harmlessly and returns
					// the thread to the pool.
					wait(); 
				} catch(InterruptedException e) {
					e.printStackTrace();	
					continue;
				}
			} 

			if (msg != null) { 
				serviceData.setLastActivityTime();
				boolean added = false;

				try {
					addInProcess();
					added = true;
					setActive(true);

					try { 
						// Service exceptions are caught here, so the count and processed total are
						// still updated; the outer catch only sees failures in the bookkeeping.
						service.init(null,service,msg);
						service.runServicePre();
						service.runService();
						service.runServicePost();
					} catch(Exception se) {
						se.printStackTrace();
					} 

					setActive(false);
					subtractInProcess();
					addTotalProcessed();

				} catch(Exception e) {
					if (added) subtractInProcess();
					addTotalErrorNumber();
					cat.warn("Worker Thread Failed " + "Exception: " + e.toString() );
				} 
			} 

			msg = null;
			if (isRunning()) {
				if (poolMgr != null) {
					// When push returns false the pool would not take the thread back, so the loop
					// ends and the thread exits.
					setRunning(poolMgr.push(this));
					notify();
				} 
			} 
		} // ** isRunning **

		if (cat.isDebugEnabled()) 
			cat.debug("WorkerThread finished -- " + getName());

	} // ** run **

	public void shutdown() {
		setRunning(false);
		this.service.shutdown();
	} 

	@Override
	public int getDefError() {
		return WorkerThread.DEF_ERROR_CODE;
	}

} // *** WorkerThread **
