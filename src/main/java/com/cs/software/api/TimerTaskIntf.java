package com.cs.software.api;

import java.util.Map;

/**
 * A task the timer engine creates by class name, hands its data and schedules under the id of its
 * stored timer.
 */
public interface TimerTaskIntf
{
    /**
     * @param aData - the timer's row or job data; TIMER_MESSAGE holds its TimerMessage
     */
    public void init(Map<String, Object> aData) throws Exception;

    /**
     * The stored timer's id; TimerTaskDataFlow uses it to delete the row of a one-shot timer.
     */
    public void setTimerId(Long aTimerId);
}
