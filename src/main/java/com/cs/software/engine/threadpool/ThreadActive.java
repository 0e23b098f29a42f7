package com.cs.software.engine.threadpool;

import com.cs.software.api.ServicesIntf;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * -------------------------------------------------------------------------------------------------------------
 * This class is responsible for arbitration for which worker objects are active and deciding what thread to activate
 * next. It behaves as a FIFO queue handing out Objects in the order that they enter into the class. This class is
 * thread safe.
 * -------------------------------------------------------------------------------------------------------------
 */
public class ThreadActive
  {
    // Constants
    private static final int DEF_ERROR_CODE = -9119;
    /**
     * Readers and writers are recorded only; nothing in this class notifies them.
     */
    private static Logger cat = LoggerFactory.getLogger(ThreadActive.class.getName());

    // Fields
    private ConcurrentLinkedQueue<WorkerThread> list;
    private String queueName;
    private List<PoolMgr> readers;
    private List<ServicesIntf> writers;

    private AtomicInteger count = new AtomicInteger(0);

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Construction/initialization method
     *
     * @param aName - Name of the object to help with debugging
     * -------------------------------------------------------------------------------------------------------------
     */
    public ThreadActive(String aName)
      {
        this.queueName = new String(aName);
        list = new ConcurrentLinkedQueue<WorkerThread>();
        readers = new ArrayList<PoolMgr>();
        writers = new ArrayList<ServicesIntf>();
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Return the name of the current queue that is in use -- a queue can have same name, but differ objects
     *
     * @return - Name in use
     * -------------------------------------------------------------------------------------------------------------
     */
    public String getQueueName()
      {
        return (this.queueName);
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Add a new thread to the queue. This will increase the length of the queue by 1 item. If the call to
     * getWorkerThread() was waiting, it is notified of the new item put on the queue.
     *
     * @param aThread - Worker thread to put into round robin queue
     * -------------------------------------------------------------------------------------------------------------
     */
    public synchronized void addThread(WorkerThread aThread)
      {
        if (aThread == null)
          {
            return;
          }

        list.add(aThread);
        // Counter follows the add so size never reports an item that is not yet in the queue.
        count.incrementAndGet();  // Increase the queue size by 1

        // Wake up any waiting readers
        notifyAll();
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Get the next worker thread in the queue. This method will wait indefinitely for something to be put in the
     * queue if there is nothing queued, until the queue is closed or the thread is interrupted.
     *
     * @return The next WorkerThread to be used, or null once closed or interrupted
     * -------------------------------------------------------------------------------------------------------------
     */
    public synchronized WorkerThread getWorkerThread()
      {
        WorkerThread wThread = null;

        // Blocks until a worker arrives; close or an interrupt returns null.
        while ((wThread == null) && (list != null))
          {
            try
              {
                wThread = getThread();
              }
            catch (Exception e)
              {
                cat.error("in ThreadQueue exception on reading thread: " + e.toString());
              }

            try
              {
                if (wThread == null)
                  {
                    wait();
                  }
              }
            catch (InterruptedException e)
              {
                cat.warn("interupt exception.");
                Thread.currentThread().interrupt();
                return (null);
              }
            catch (Exception ee)
              {
                cat.error(" exception. " + ee.toString());
              }
          }

        return (wThread);
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Return the next Worker Thread in the queue and remove it from the queue in a round robbin manner. If there are
     * no
     * items in the queue, then a null is returned.
     *
     * @return The Worker Thread that is in the queue to be used or null
     * -------------------------------------------------------------------------------------------------------------
     */
    private WorkerThread getThread()
      {
        try
          {
            // Check to see if there is anything in the object queue
            if (count.get() <= 0)
              {
                return (null);    // Empty list
              }

            // Another caller may already have taken the last item on the queue
            WorkerThread t = list.remove();

            count.decrementAndGet();

            return t;
          }
        catch (NoSuchElementException nsee)
          {
            cat.error(" in getThread... exception : " + nsee.toString());

            return (null);
          }
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Return the next Worker Thread in the queue and remove it from the queue in a round robbin manner. If there are
     * no
     * items in the queue, then a null is returned.
     *
     * @return The Worker Thread that is in the queue to be used or null
     * -------------------------------------------------------------------------------------------------------------
     */
    public WorkerThread getWorkerThreadNoWait()
      {
        // Not synchronized, so it can run alongside addThread; the count and queue may briefly
        // disagree, and the catch turns that into null.
        try
          {
            // Check to see if there is anything in the object queue
            if (count.get() <= 0)
              {
                return (null);    // Empty list
              }

            // Another caller may already have taken the last item on the queue
            WorkerThread t = list.remove();
            count.decrementAndGet();

            return t;
          }
        catch (NoSuchElementException e)
          {
            // A thread called on an empty list!!!  -- Answer: null
            return (null);
          }
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Return the current length of the queue. The length is the number of objects that have not been retrieved.
     *
     * @return the length of the queue
     * -------------------------------------------------------------------------------------------------------------
     */
    public synchronized int size()
      {
        // Reflects count, which can be momentarily off from the queue during unsynchronized
        // removals.
        return count.get();
      }

    /**
     * -------------------------------------------------------------------------------------------------------------
     * Clean out the queue.
     * -------------------------------------------------------------------------------------------------------------
     */
    public synchronized void close()
      {
        // After close the count is null, so any later call to size, addThread or
        // getWorkerThreadNoWait throws NullPointerException; getWorkerThread returns null.
        list.clear();
        list = null;
        count = null;
        notifyAll();
      }

    /**
     * ============================================================================================================
     * Adds a reader to the list or readers so that the readers can receive a notification on when new jobs occur
     * within the system and is active.
     *
     * @param aReader
     *
     * ============================================================================================================
     */
    public synchronized void addReader(PoolMgr aReader)
      {
        readers.add(aReader);
      }

    /**
     * ============================================================================================================
     * Remove a reader for the queue from notification.
     *
     * @param aReader
     *
     * ============================================================================================================
     */
    public synchronized void removeReader(PoolMgr aReader)
      {
        readers.remove(aReader);
      }

    /**
     * ============================================================================================================
     * Adds a writer for the queue. A writer is a process service that feeds data into the queue so that something can
     * occur.
     *
     * @param aService
     *
     * ============================================================================================================
     */
    public synchronized void addWriter(ServicesIntf aService)
      {
        writers.add(aService);
      }

    /**
     * ============================================================================================================
     * Remove a writer for the queue.
     *
     * @param aService
     *
     * ============================================================================================================
     */
    public synchronized void removeWriter(ServicesIntf aService)
      {
        writers.remove(aService);
      }

    // Returns default error code for instance
    public int getDefError()
      {
        return (DEF_ERROR_CODE);
      }
  }
