package com.cs.software.api;

/**
 * Decides one key of a match rule. MatchRule creates the class named for the rule's operation code
 * (cs_setup_javaclass.CODENAME) once, and reuses it for every key with that code.
 */
public interface MatchFunctionIntf
{
    /**
     * @param aInputData - the value of the key field in the data
     * @param aStartValue - the rule's start value for the key
     * @param aFunction - the rule's function for the key
     * @param anEndValue - the rule's end value for the key, may be null
     * @return true when the key matches
     */
    public boolean runFunction(Object aInputData, Object aStartValue, String aFunction, String anEndValue) throws Exception;

    /**
     * One instance serves every key with the same operation code, so shutdown ends it for all
     * those keys.
     */
    public void shutdown();
}
