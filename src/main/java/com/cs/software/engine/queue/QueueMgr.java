package com.cs.software.engine.queue;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The JVM-wide set of named in-memory message queues. All readers of a queue share its messages,
 * each message going to one reader.
 */
public class QueueMgr
{
    private static QueueMgr instance;

    /**
     * The queues are unbounded, so writers never block, and a queue is never removed once created.
     */
    private Map<String, LinkedBlockingQueue<MessageIntf>> queues = new Hashtable<String, LinkedBlockingQueue<MessageIntf>>();

    private QueueMgr()
    {
    }

    public static synchronized QueueMgr getInstance()
    {
        if (instance == null)
            instance = new QueueMgr();
        return instance;
    }

    /**
     * Creates the queue unless it exists already.
     */
    public synchronized void createQueue(String aName)
    {
        // A repeated name keeps the existing queue and its waiting messages; Hashtable refuses a
        // null name with NullPointerException.
        if (!queues.containsKey(aName))
            queues.put(aName, new LinkedBlockingQueue<MessageIntf>());
    }

    /**
     * Returns a reader on the queue, which is created when missing.
     */
    public QueueReader getQueueReader(String aQueueName, int aReaderId, ServicesIntf aService)
    {
        // All readers of one name share a single queue, so each message reaches exactly one of
        // them.
        return new QueueReader(getQueue(aQueueName));
    }

    /**
     * Returns a writer on the queue, which is created when missing.
     */
    public QueueWriter getQueueWriter(String aQueueName)
    {
        return new QueueWriter(getQueue(aQueueName));
    }

    private synchronized LinkedBlockingQueue<MessageIntf> getQueue(String aName)
    {
        // createQueue and the lookup run under the same lock, so two callers cannot make two
        // queues for one name.
        createQueue(aName);
        return queues.get(aName);
    }
}
