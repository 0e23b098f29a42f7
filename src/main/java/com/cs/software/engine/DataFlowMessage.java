package com.cs.software.engine;

import com.cs.software.api.MessageIntf;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * The parameter bag every data-flow service reads: named parameters, an error code and message,
 * and the time of the last activity.
 */
public class DataFlowMessage implements MessageIntf, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Hashtable holds no null values, so setting a parameter to null removes it.
     */
    private Map<String, Object> params = new Hashtable<String, Object>();
    private int errorCode;
    private String errorMessage;
    private long lastActivityTime;

    public DataFlowMessage()
    {
        setLastActivityTime();
    }

    public Object getParam(String aName)
    {
        return params.get(aName);
    }

    public void setParam(String aName, Object aValue)
    {
        if (aValue == null)
            params.remove(aName);
        else
            params.put(aName, aValue);
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int anErrorCode)
    {
        errorCode = anErrorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String anErrorMessage)
    {
        errorMessage = anErrorMessage;
    }

    public void setLastActivityTime()
    {
        lastActivityTime = System.currentTimeMillis();
    }

    public long getLastActivityTime()
    {
        return lastActivityTime;
    }

    @Override
    public String toString()
    {
        return params.toString();
    }
}
