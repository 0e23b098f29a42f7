package com.cs.software.engine.queue;

import com.cs.software.api.MessageIntf;

import java.util.concurrent.BlockingQueue;

/**
 * Puts messages on one in-memory queue of the QueueMgr.
 */
public class QueueWriter
{
    private BlockingQueue<MessageIntf> queue;

    QueueWriter(BlockingQueue<MessageIntf> aQueue)
    {
        queue = aQueue;
    }

    public void putMsg(MessageIntf aMsg)
    {
        // add never blocks on an unbounded queue; a null message throws NullPointerException.
        queue.add(aMsg);
    }
}
