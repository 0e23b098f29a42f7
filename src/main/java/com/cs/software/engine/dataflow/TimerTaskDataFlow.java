package com.cs.software.engine.dataflow;

import com.cs.software.engine.queue.QueueMgr;
import com.cs.software.engine.timer.TimerQueue;
import com.cs.software.engine.timer.TimerTaskBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timer task that starts a data flow: each time it fires it writes its TimerMessage to the
 * in-memory queue that WorkerThreadQueue reads, so the pool fed by that queue runs the message
 * through its service. A one-shot timer then deletes its stored row.
 */
public class TimerTaskDataFlow extends TimerTaskBase
{
    private static final Logger cat = LoggerFactory.getLogger(TimerTaskDataFlow.class.getName());
    /** The queue name WorkerThreadQueue reads. */
    private static final String DATA_FLOW_QUEUE = "";

    public TimerTaskDataFlow()
    {
    }

    @Override
    public void run()
    {
        try
        {
            // The message is put first, so a one-shot timer's row is deleted only after its
            // message is queued; when putMsg fails the row is kept and the error only logged.
            QueueMgr.getInstance().getQueueWriter(DATA_FLOW_QUEUE).putMsg(timerMsg);
            if (timerMsg.getRepeatInterval() == 0)
            {
                new TimerQueue().clearTimerEvent(timerId);
            }
        }
        catch (Exception e)
        {
            cat.error("Timer " + timerId + " could not start its data flow: ", e);
        }
    }
}
