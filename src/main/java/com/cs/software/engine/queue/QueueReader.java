package com.cs.software.engine.queue;

import com.cs.software.api.MessageIntf;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads messages from one in-memory queue of the QueueMgr.
 */
public class QueueReader
{
    private static final long POLL_MILLIS = 500;

    private BlockingQueue<MessageIntf> queue;
    /**
     * volatile so that a shutdown called from another thread is seen by the polling loop.
     */
    private volatile boolean running = true;

    QueueReader(BlockingQueue<MessageIntf> aQueue)
    {
        queue = aQueue;
    }

    /**
     * Blocks until a message arrives; returns null once shutdown has been called.
     */
    public MessageIntf getMsg() throws Exception
    {
        while (running) {
            // Polling in half-second steps instead of blocking forever lets the loop recheck
            // running; an interrupt comes out of getMsg as InterruptedException.
            MessageIntf msg = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
            if (msg != null)
                return msg;
        }
        // shutdown is final: every later getMsg returns null at once.
        return null;
    }

    /**
     * Releases a blocked getMsg within half a second.
     */
    public void shutdown()
    {
        running = false;
    }
}
