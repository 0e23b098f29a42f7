package com.cs.software.api;

import java.io.Serializable;
import java.util.Map;

/**
 * The output run for the first matched rule of each match group.
 */
public interface MatchOutputIntf extends Serializable
{
    /**
     * @param aMatchMap - the matched rule row
     * @param aMatchData - the data that was matched
     */
    public void init(Map<String, Object> aMatchMap, Map<String, Object> aMatchData) throws Exception;

    /**
     * Runs on the rule row and data that init was given, so init comes first.
     */
    public void runMatchOutput();

    public void resetFunction() throws Exception;
}
