package com.cs.software.api;

/**
 * A service run on one message as init, pre, run and post, in that order. Pools create services
 * with newInstance, so implementations need a public no-arg constructor.
 */
public interface ServicesIntf
{
    /**
     * @param anInitMsg - optional init message
     * @param aService - the service itself
     * @param aMsg - the message to process
     */
    public void init(MessageIntf anInitMsg, ServicesIntf aService, MessageIntf aMsg) throws Exception;

    /**
     * Runs before runService; DataFlowServiceBase leaves it empty, so a subclass overrides it only
     * when needed.
     */
    public void runServicePre() throws Exception;

    /**
     * @return the message, with its error code and message set
     */
    public MessageIntf runService() throws Exception;

    public void runServicePost() throws Exception;

    public ServicesIntf cloneService() throws Exception;

    public void shutdown();
}
