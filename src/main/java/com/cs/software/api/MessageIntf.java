package com.cs.software.api;

/**
 * A message handed between services, transports and pools: a bag of named parameters with an
 * error code, an error message and the time of its last activity.
 */
public interface MessageIntf
{
    public Object getParam(String aName);

    public void setParam(String aName, Object aValue);

    public void setErrorCode(int anErrorCode);

    public void setErrorMessage(String anErrorMessage);

    /**
     * Sets the last activity time to now.
     */
    public void setLastActivityTime();

    /**
     * In DataFlowMessage these are epoch milliseconds, set when the message is created and on each
     * setLastActivityTime.
     */
    public long getLastActivityTime();
}
