/*
 * Pulls messages from a transport instead of waiting for the pool to wake it. The constructor
 * switches the transport into reader mode. run loops while the running flag is set, reads one
 * message per pass and hands any non-null message to the pool manager's performWork. shutdown
 * clears the flag and closes the transport.
 */
package com.cs.software.engine.threadpool;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.api.TransportIntf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkerThreadTransport is the base class used from which threading support for 
 * ServicesIntf is implemented.
 *
 */

public class WorkerThreadTransport extends WorkerThread {

	private static final int DEF_ERROR_CODE = -9119;
	private static final long serialVersionUID = 1L;
	private static Logger cat = LoggerFactory.getLogger(WorkerThreadTransport.class.getName());

	private TransportIntf transportReader;
	private MessageIntf msg;

	public WorkerThreadTransport(PoolMgr aPoolMgr,String anId,ServicesIntf aService, TransportIntf aTransport) {
		super(aPoolMgr,anId,aService);
		this.transportReader = aTransport;
		// Reader mode is set here, before start, so run can read from the transport.
		transportReader.setReader(true);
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
				// every pass, and the loop reads again.
				msg = transportReader.getMsg();
			} catch(Exception e1) {
					e1.printStackTrace();
			}

			if (msg != null) { 
				serviceData.setLastActivityTime();
				try {
				setActive(true);
				// If performWork throws, setActive(false) is skipped and the thread stays marked
				// active.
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
	 * The loop ends only after the current getMsg call returns; an exception from close is
	 * printed, not thrown.
	 */
	public void shutdown() {
		this.setRunning(false);
		try {
			transportReader.close();
		} catch(Exception e) {
			e.printStackTrace();
		} 
	} // ** shutdown **

	@Override
	public int getDefError() {
		return WorkerThreadTransport.DEF_ERROR_CODE;
	}


} // *** WorkerThreadTransport **
