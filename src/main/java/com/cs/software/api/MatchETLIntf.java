package com.cs.software.api;

/**
 * Converts one field of a matched rule's output; MatchOutputETL creates it by class name.
 */
public interface MatchETLIntf
{
    /**
     * @param anInputValue - the configured input value
     * @param aFunctionValue - the configured function value
     * @return the converted value
     */
    public String doFunction(String anInputValue, String aFunctionValue) throws Exception;

    public void shutdown();
}
