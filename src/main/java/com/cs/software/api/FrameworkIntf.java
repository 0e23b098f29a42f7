package com.cs.software.api;

/**
 * A component of the framework that registers with the JVM service and carries its statistics as
 * service data.
 */
public interface FrameworkIntf
{
    /**
     * FrameworkBase and FrameworkBaseThread return null here until setServiceData is called.
     */
    public MessageIntf getServiceData();
}
