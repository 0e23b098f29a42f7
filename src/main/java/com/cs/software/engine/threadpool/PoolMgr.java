package com.cs.software.engine.threadpool;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.FrameworkBase;
import com.cs.software.engine.JVMService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a pool of worker threads for one service class between min and max, handing each message
 * to an idle worker or queueing it.
 */
public class PoolMgr extends FrameworkBase
  {
    // Constants
    private static final int DEF_ERROR_CODE = -9119;
    private static final long serialVersionUID = 1L;
    private static Logger cat = LoggerFactory.getLogger(PoolMgr.class.getName());
    /**
     * Idle time in milliseconds, 60 seconds, after which the reaper may stop a worker.
     */
    private static final int INACTIVE_MILLIS = 60 * 1000;

    // Fields
    private ConcurrentLinkedQueue<Object> workList;
    private ThreadActive threadActive;
    private List<WorkerThread> threads = new LinkedList<WorkerThread>();
    private Class<ServicesIntf> servicesClass;

    private String name;
    private ThreadMgr threadMgr;
    private int min;
    private int max;
    private int totalMax;
    private int totalRunning;
    private int threadPriority;

    public PoolMgr()
      {
        workList = new ConcurrentLinkedQueue<Object>();
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Main method for starting the processes.
     *
     * @throws Exception
     * -------------------------------------------------------------------------------------------------------------
     */
    public void init(ThreadMgr aThreadMgr, int aMin, int aMax, int aPriority, Class<ServicesIntf> aServicesClass)
        throws Exception
      {
        min = aMin;
        max = aMax;

        // Out-of-range priorities fall back to normal priority instead of failing.
        if ((aPriority >= java.lang.Thread.MIN_PRIORITY) && (aPriority <= java.lang.Thread.MAX_PRIORITY))
          {
            threadPriority = aPriority; // User set
          }
        else
          {
            threadPriority = java.lang.Thread.NORM_PRIORITY; // Default
          }

        totalRunning = 0;
        threadMgr = aThreadMgr;

        threadActive = new ThreadActive("MyThreadQueue");

        servicesClass = aServicesClass;

        String className = servicesClass.getName();
        int pos = className.lastIndexOf(".");

        if (pos == -1)
          {
            name = className;
          }
        else
          {
            // Uses the simple class name, e.g. "a.b.MyService" becomes "MyService".
            name = className.substring(pos + 1);
          }

        WorkerThread workerThread = null;

        // Register as reader before the starting threads are added to the idle queue.
        threadActive.addReader(this);

        // Create the minimum number of default worker threads.
        for (int i = 0; i < min; i++)
          {
            workerThread = threadMgr.getWorkerThread(this, name, servicesClass);

            if (workerThread == null)
              {
                // A worker that could not be created is skipped, so fewer than min threads may be
                // running.
                continue;
              }

            workerThread.start();
            totalRunning++;
            threadActive.addThread(workerThread);

            // Add the thread to the list
            threads.add(workerThread);

            ((ThreadPoolData) serviceData).addTotal();
          }

        workerThread = null;
        // The high-water mark starts at the number of threads actually started.
        totalMax = totalRunning;

        ((ThreadPoolData) serviceData).setMin(min);
        ((ThreadPoolData) serviceData).setMax(max);

        jvmService = JVMService.getInstance();

        setRunning(true);
        setActive(true);
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Returns the priority used for the threads of the pool.
     *
     * @return - Thread priority
     * -------------------------------------------------------------------------------------------------------------
     */
    public int getThreadPriority()
      {
        return threadPriority;
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Returns the string name of the object.
     *
     * @return - String Name
     * -------------------------------------------------------------------------------------------------------------
     */
    @Override
    public String getName()
      {
        return name;
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Returns the total number of threads running in the pool.
     *
     * @return
     * -------------------------------------------------------------------------------------------------------------
     */
    public int getTotalRunning()
      {
        return totalRunning;
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Execute the work in the object given. The object already has a await or perform method in it that is performed.
     * If the system is currently overloaded, the work is queued up and will process in the future.
     *
     * @param aMsg
     * @throws InstantiationException
     * -------------------------------------------------------------------------------------------------------------
     */
    public synchronized void performWork(MessageIntf aMsg) throws InstantiationException
      {
        addTotalMsgNumber();

        // An idle worker is preferred; a new thread is created only when none is free and the pool
        // is below max.
        WorkerThread workerThread = threadActive.getWorkerThreadNoWait();

        // Need to create a new thread so do it, if not at a high watermark of allowed number of threads.
        if ((workerThread == null) && (totalRunning < max))
          {
            try
              {
                workerThread = threadMgr.getWorkerThread(this, name, servicesClass);

                if (workerThread != null)
                  {
                    totalRunning++;
                    ((ThreadPoolData) serviceData).addTotal();

                    if (cat.isDebugEnabled())
                      {
                        cat.debug("in PerformWork Worker: " + servicesClass.getName() + " Total Running: "
                            + totalRunning);
                      }

                    if (totalRunning > totalMax)
                      {
                        totalMax = totalRunning;
                      }

                    workerThread.start();
                    threads.add(workerThread);
                  }
              }
            catch (Exception e)
              {
                // Creation failure is counted as an error and reported as InstantiationException
                // so the caller knows the message was not taken.
                addTotalErrorNumber();

                throw new InstantiationException("Problem creating instance of Worker.class: " + e.getMessage());
              }
          }

        if (workerThread != null)
          {
            addInProcess();
            workerThread.wake(aMsg);
          }
        else
          {  // Put the work on the queue
            // With no worker available the message waits here until some worker finishes and calls
            // push.
            workList.add(aMsg); // Put item in queue
          }
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * A thread calls this when it has successfully finished performing its work and is ready to be pooled for future
     * use.
     *
     * @param aWorkerThread to be pooled.
     *
     * @return boolean true if worker is re-added to queue, false if not.
     * -------------------------------------------------------------------------------------------------------------
     */
    synchronized boolean push(WorkerThread aWorkerThread)
      {
        // A finishing worker takes queued work first, so the in-process count stays unchanged for
        // this hand-over. Synchronized with performWork, so no message is queued between the empty
        // poll below and the worker going idle.
        MessageIntf data = (MessageIntf) workList.poll(); // Get item from the queue

        // There is work in the queue, so do it.
        if (data != null)
          {
            addTotalProcessed();
            aWorkerThread.wake(data); // Wake up the worker.

            return (true);
          }

        // All work is currently finished, so lets put the worker back into the idle queue and wait for more work.
        boolean stayAround = false;

        // There are more unused threads, so put it into the pool
        if (threadActive.size() < max)
          {
            stayAround = true;
            threadActive.addThread(aWorkerThread);
          }

        if (!stayAround)
          {
            aWorkerThread.deRegister();

            totalRunning--;
            ((ThreadPoolData) serviceData).subtractTotal();
            threadMgr.decrementThreadCount();

            threads.remove(aWorkerThread); // Remove from the thread list (zombie)
          }

        subtractInProcess();
        addTotalProcessed();

        return stayAround;
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Returns the highest number of threads to be in the pool.
     *
     * @return
     * -------------------------------------------------------------------------------------------------------------
     */
    public int getMaxTotalThreads()
      {
        return totalMax;
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Periodically clean up the pool by shutting down/stopping threads that have been idle for several seconds where
     * there are more loaded than the min.
     *
     * -------------------------------------------------------------------------------------------------------------
     */
    public void reaper()
      {
        reaper(false);
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Periodically clean up the pool by shutting down/stopping threads that have been idle for several seconds where
     * there are more loaded than the min.
     *
     * @param aForce - Force the reaper to do it no matter what
     * -------------------------------------------------------------------------------------------------------------
     */
    public synchronized void reaper(boolean aForce)
      {
        WorkerThread workerThread = null;

        int size = threadActive.size();
        // Workers whose last use is older than this moment count as stale.
        long stale = System.currentTimeMillis() - INACTIVE_MILLIS; // Nothing should be inactive for 60 seconds

        if (aForce)
          {
            // Forcing makes every idle worker stale, but the pool still never drops below min
            // running threads.
            stale = Long.MAX_VALUE;
          }

        // Walks the idle queue once by its size at the start, re-adding kept workers at the tail
        // so each is examined at most once.
        for (int i = 0; i < size; i++)
          {
            workerThread = threadActive.getWorkerThreadNoWait();

            if (workerThread == null)
              {
                break;
              }

            if ((stale > workerThread.getLastUse()) && (totalRunning > min) && (!workerThread.isActive()))
              {
                // Remove the thread from the work area
                workerThread.stopThread();
                workerThread.deRegister();
                workerThread.shutdown();

                threads.remove(workerThread); // Remove the item from the master list
                totalRunning--;
                ((ThreadPoolData) serviceData).subtractTotal();

                if (cat.isDebugEnabled())
                  {
                    cat.debug("inReaper Worker: (" + workerThread.getName() + ") " + servicesClass.getName()
                        + " Stale: " + stale + " Last: " + workerThread.getLastUse());
                    cat.debug("inReaper Worker: " + servicesClass.getName() + " Total Running: " + totalRunning);
                  }

                threadMgr.decrementThreadCount();
                // Stale thread is not put back into the idle queue
              }
            else
              { // This thread is still needed, so preserve it
                threadActive.addThread(workerThread);
              }
          }

        workerThread = null;
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * @return
     * -------------------------------------------------------------------------------------------------------------
     */
    public List<WorkerThread> getThreadList()
      {
        return (threads);
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Get the current data of the serviced pool they are running.
     *
     * @param aName - Name to return
     * @return - Service Data
     * -------------------------------------------------------------------------------------------------------------
     */
    public MessageIntf getPoolServiceData(String aName)
      {
        return (new ThreadPoolData(jvmService.getServiceName(), "ThreadPoolMgr", getName() + "." + aName, jvmService
            .getJvmId()));
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Get the current data of the serviced pool they are running.
     *
     * @return - List of various worker threads service data
     * -------------------------------------------------------------------------------------------------------------
     */
    public synchronized List<Object> getWorkersServiceData()
      {
        List<Object> list = new ArrayList<Object>();

        for (Iterator<WorkerThread> it = threads.iterator(); it.hasNext();)
          {
            WorkerThread wt = it.next();
            list.add(wt.getServiceData());
          }

        return (list);
      }

    // Shutdown the system and remove from queue
    public void shutdown()
      {
        cat.info("Gracefully shuting down the PoolMgr (" + this.name + ") ... (Started)");

        // Keep looping through all threads to tell them to stop
        while (totalRunning > 0)
          {
            WorkerThread workerThread = threadActive.getWorkerThreadNoWait();

            if (workerThread != null)
              {
                workerThread.stopThread(); // Stop the thread from continually running
                cat.info("Gracefully stopped Worker: (" + this.name + ") from PoolMgr (" + this.name + ") ... (Completed)");
                totalRunning--;     // Keep track of the number of running threads
                ((ThreadPoolData) serviceData).subtractTotal();

                // Remove from any notification list and arrays
                workerThread.deRegister();

                threads.remove(workerThread); // Remove from the thread list (zombie)
                threadMgr.decrementThreadCount();

                workerThread.shutdown();
                workerThread = null;
              }

            // Wait a second before continuing to test for the complete shutdown
            try
              {
                Thread.sleep(1000);
              }
            catch (Exception e)
              {
              }
          }

        // Shutdown service data
        setActive(false); // Not active for writers
        setRunning(false); // No longer running like this service

        // Deregister this pool manager
        deRegister();

        cat.info("Gracefully shuting down the PoolMgr (" + this.name + ") ... (Completed)");
      }

    /**
     * ============================================================================================================
     * Retrieves the list of threads that are being managed.
     *
     * @return java.util.Collection
     *
     *         ============================================================================================================
     */
    public Collection<WorkerThread> getThreadsList()
      {
        return threads;
      }

    // Returns default error code for instance
    @Override
    public int getDefError()
      {
        return (DEF_ERROR_CODE);
      }
  }
