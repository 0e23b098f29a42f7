package com.cs.software.engine.threadpool;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.FrameworkBase;
import com.cs.software.engine.util.ClassCache;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ThreadMgr is a singleton class that can have multiple instances within a given JVM.
 * Depending on what node kind it is, the process (node kind) has its own ThreadMgr.
 * This is intend to provide flexibility in configuring a server node to maintain threads
 * and thread pools.
 */

public class ThreadMgr extends FrameworkBase {

	private static final int DEF_ERROR_CODE = -9119;
	private static Logger cat = LoggerFactory.getLogger(ThreadMgr.class.getName());
	private static final long serialVersionUID = 1L; 

	/**
	 * One ThreadMgr per group name; a null group name maps to the empty-string key, so
	 * getInstance() and getInstance(null) return the same instance.
	 */
	private static Hashtable<String,ThreadMgr> threadMgrs = new Hashtable<String,ThreadMgr>(10,0.75f);

	private Hashtable<String,PoolMgr> threadPools;
	private ClassCache clsCache; 
	private ThreadPoolReaper poolReaper;
	private String groupName ;// for MultiThreadGroup

	/**
	 * -1 means no limit; getWorkerThread only enforces the cap when threadMax is zero or above.
	 */
	private int threadMax;		// to restrict total number of threads across all pools
	/**
	 * Incremented in getWorkerThread and decremented only through decrementThreadCount, both
	 * synchronized on this manager.
	 */
	private int totalThreads;

	/**
	 * Constructor
	 */

	private ThreadMgr() {
		if (cat.isDebugEnabled())
			cat.debug("ThreadMgr has been created");
		threadPools = new Hashtable<String,PoolMgr>(100,0.75f);
		clsCache = new ClassCache();
		threadMax = -1;

		totalThreads = 0;
		// The reaper gets a reference to this manager before the constructor finishes and is
		// started immediately, so it may call reapThreads while threadPools is still empty.
		poolReaper = new ThreadPoolReaper(this,120);
		poolReaper.start();
		String name = "DefaultThreadMgr"; //TODO : to set a meaningful name.
		// serviceData is built after threadMax is set to -1, so the reported max starts as
		// unlimited until setThreadMax is called.
		this.serviceData = new ThreadPoolData(jvmService.getServiceName(),"ThreadManager",name,jvmService.getJvmId());
		((ThreadPoolData) this.serviceData).setMin(0);
		((ThreadPoolData) this.serviceData).setMax(this.threadMax); 
	}

	/**
	 * Static method to return instance of ThreadMgr
	 *
	 * @return Instance of ThreadMgr
	 */

	public static ThreadMgr getInstance() {
		ThreadMgr tm = null;
		// Lookup and insert happen under the class lock so two callers asking for the same group
		// never create two managers.
		synchronized (ThreadMgr.class) {
			String groupKey = "";
			tm = threadMgrs.get(groupKey);
			if (tm == null) {
				tm = new ThreadMgr();
				tm.setGroupName(groupKey);
				threadMgrs.put(groupKey, tm);
			} 
		} 
		return tm;
	}

	public static ThreadMgr getInstance(String aGroupName) {
		ThreadMgr tm = null;
		synchronized (ThreadMgr.class) {
			String groupKey;
			if (aGroupName == null) {
				groupKey = "";
			} else {
				groupKey = aGroupName;
			} 
			tm = threadMgrs.get(groupKey);
			if (tm == null) {
				tm = new ThreadMgr();
				tm.setGroupName(groupKey);
				threadMgrs.put(groupKey, tm);
			} 
		} 
		return tm;
	}

	public String getGroupName() {
		return this.groupName;
	} 

	public void setGroupName(String aGroupName) {
		this.groupName = aGroupName;
	} 

	/**
	 * Return ServiceData for PoolManager
	 *
	 * @param aName - Name of the PoolMgr registered
	 *
	 * @return ServiceData for the Thread Pool manager
	 */

	public MessageIntf getThreadServiceData(String aName) {
		// The pool's service name is this manager's service name plus "." plus the pool name, for
		// example "svc.orders" for pool "orders".
		return new ThreadPoolData(getServiceName(),"ThreadPoolMgr",getServiceName() + "." + aName,jvmService.getJvmId());
	} 

	/**
	 * Set Max number of threads for all ThreadPool Managers being managed by this
	 * ThreadMgr instance.  Used to restrict the total threads that can be running
	 * in an instance of the ThreadMgr.
	 *
	 * @param aMax total number of threads that can be in process
	 * 
	 */

	public void setThreadMax(int aMax) {
		// Lowering the max below the current totalThreads does not stop running threads; it only
		// makes later getWorkerThread calls return null until the count drops.
		this.threadMax = aMax;
		((ThreadPoolData) this.serviceData).setMax(this.threadMax);
	} 

	/**
	 * Get total number of threads than can be running in a given instance of ThreadMgr
	 *
	 * @return total number of threads configured for based on all ThreadPool Managers
	 *
	 */		

	public int getThreadMax() {
		return this.threadMax;
	} 

	/**
	 * Get total number of threads currently running
	 *
	 * @return total number of threads currently running
	 *
	 */		

	public int getTotalThreads() {
		return this.totalThreads;
	} 

	/**
	 * Get pool manager based on name.  If no pool manager matches name, null 
	 * will be return.
	 *
	 * @param aName - Name of the PoolMgr registered
	 *
	 * @return ThreadPoolMgr instance
	 */

	public PoolMgr getPoolMgr(String aName) {
		return threadPools.get(aName);
	} 

	/**
	 * Get all pool managers currently registered.
	 *
	 * @return a List of ThreadPoolMgrs 
	 */

	public List<PoolMgr> getPoolMgrs() {
		// Returns a copy, so callers may modify the list without touching the registered pools.
		return new ArrayList<PoolMgr>(threadPools.values());
	} 

	/**
	 * Set a new Pool Manager based on the currently managed threads.  This method will
	 * start a new thread going based on the configuration of the PoolMgr instance identified
	 * with aName.
	 *
	 * @param aName - identifies this thread pool 
	 * @param aClassName - class name of Service to perform work.  Class must implement
	 * ServicesIntf interface.
	 * @param aMinPool - minimum  number of threads to keep in pool
	 * @param aMaxPool - maximum number of threads in this pool
	 * @param aPriority - priority to give each thread managed in this pool.
	 *
	 */

	public void setPoolMgr(String aName,String aClassName,int aMinPool,int aMaxPool,int aPriority) throws Exception {
		// The existence check and the later put are not atomic, so two concurrent calls with the
		// same name can both pass this check.
		PoolMgr poolMgr = threadPools.get(aName);
		if (poolMgr != null) 
				throw new Exception("PoolMgr already Exist");
		// Registering any pool marks the whole manager running and active again, even after an
		// earlier shutdown.
		this.setRunning(true);
		this.setActive(true);
		@SuppressWarnings("unchecked")
		Class<ServicesIntf> cls = (Class<ServicesIntf>) clsCache.getClass(aClassName);
		poolMgr = new PoolMgr();
		poolMgr.setServiceData(this.getThreadServiceData(aName));
		poolMgr.init(this,aMinPool,aMaxPool,aPriority,cls);
		// The pool is stored before register(), so a failure in register leaves it in threadPools.
		threadPools.put(aName,poolMgr);
		poolMgr.register();

	} // ** setPoolMgr **

	/**
	 * Returns a work thread for processing the work.
	 *
	 * @param aPoolMgr - pool manager who own this instance of WorkerThread
	 * @param aName - name of pool/vendor
	 * @param aWorkerClass - ServicesIntf class that is to be run
	 *
	 * @return an instance of WorkerThread
	 *
	 * TODO: need to pass up exceptions
	 */

	public synchronized WorkerThread getWorkerThread(PoolMgr aPoolMgr,String aName,Class<ServicesIntf> aWorkerClass) {
		WorkerThread wt = null;
		String threadName;
		// Returns null when the cap is reached; callers must handle a missing thread.
		if (this.threadMax > -1) {
			if (this.totalThreads >= this.threadMax) {
				if (cat.isDebugEnabled())
					cat.debug("Max number of Threads reached via ThreadMgr");
				return null;
			} 
		} 

		try {
			// The count is raised before the thread is built, so if instantiation fails below, the
			// counter stays raised and wt is returned as null.
			this.totalThreads++;
			((ThreadPoolData) this.serviceData).addTotal();
			// Thread names use the running total, for example pool "orders" with 3 threads gives
			// "orders-3"; after decrements a number can repeat.
			threadName = aName + "-" + this.totalThreads;
			if (cat.isDebugEnabled())
				cat.debug("getting new worker thread: " + this.totalThreads);
			// Each worker gets its own new service instance, so the class needs an accessible
			// no-arg constructor.
			wt = new WorkerThread(aPoolMgr,threadName,aWorkerClass.newInstance());
			wt.setServiceData(aPoolMgr.getPoolServiceData(threadName));
			wt.init();
			wt.register();
		} catch (IllegalAccessException iae) {
			cat.warn("Illegal Access: " +iae.getMessage());
		} catch(InstantiationException ie) {
			cat.warn("Instantiation problem: " + ie.getMessage());
		} // ** try-catch **

		return wt;
	} // ** getWorkerThread **

	/**
	 * Drop total active count of threads
	 *
	 */

	public synchronized void decrementThreadCount() {
		// Must be called once for every successful getWorkerThread, or the cap in threadMax will
		// be reached early.
		this.totalThreads--;
		((ThreadPoolData) this.serviceData).subtractTotal();
	} // ** decrementThreadCount **

	/**
	 * Shutdown all Thread Pool Managers
	 *
	 */

	public static void shutdownThreadMgrs() {

		ThreadMgr tm;
		// Managers stay in threadMgrs after shutdown, so getInstance for that group returns the
		// shut-down instance.
		for (Enumeration<ThreadMgr> elements = threadMgrs.elements(); elements.hasMoreElements() ;) {
			tm = elements.nextElement();
			tm.shutdown(); 
		} 

	} 

	/**
	 * Shutdown all Thread Pool Managers
	 *
	 */

	public void shutdown() {

		cat.info("Gracefully shuting down the ThreadMgr...("+ this.groupName +" Started)");
		this.setActive(false);
		this.setRunning(false);

		// The reaper is closed before the pools so it does not reap threads while they are being
		// shut down.
		poolReaper.close();
		PoolMgr pm;
		for (Enumeration<PoolMgr> elements = threadPools.elements(); elements.hasMoreElements(); ) {
			pm = elements.nextElement();
			// Pools are shut down but stay in threadPools, so setPoolMgr with the same name still
			// throws afterwards.
			if (pm != null) pm.shutdown();
		} 
		deRegister();
		cat.info("Gracefully shuting down the ThreadMgr...("+ this.groupName +" Completed)");
	} 

	/**
	 * Shutdown a single PoolManager
	 * 
	 * @param aPoolMgrName - poolMgr to shutdown
	 */

	public void shutdownPoolMgr(String aPoolMgrName) {
		PoolMgr pm = threadPools.get(aPoolMgrName);
		// An unknown name is ignored; the pool stays registered after shutdown.
		if (pm != null)
			pm.shutdown();
	} 

	/**
	 * drops all threads in the wait state
	 *
	 */

	public void reapThreads() {
		PoolMgr pm;
		for (Enumeration<PoolMgr> elements = threadPools.elements() ; elements.hasMoreElements(); ) {
			pm = elements.nextElement();
			if (pm != null) pm.reaper();
		} 
	} 

	/**
	 * drops threads in the wait state if they have been waiting too long
	 *
	 * @param aForce - weather to force threads to be reapt
	 */

	public void reapThreads(boolean aForce) {
		PoolMgr pm;
		for (Enumeration<PoolMgr> elements = threadPools.elements() ; elements.hasMoreElements(); ) {
			pm = elements.nextElement();
			if (pm != null) pm.reaper(aForce);
		} 
	} // ** reapThreads **		

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}


} // ** ThreadMgr **
