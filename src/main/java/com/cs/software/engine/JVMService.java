package com.cs.software.engine;

import com.cs.software.api.FrameworkIntf;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide service: its name, the id of this JVM and the framework components registered
 * in it.
 */
public class JVMService
{
    private static final String SERVICE_NAME = "JVMService";

    private static JVMService instance;

    private String jvmId;
    private List<FrameworkIntf> components = new ArrayList<FrameworkIntf>();

    private JVMService()
    {
        // The runtime name is "pid@host".
        jvmId = ManagementFactory.getRuntimeMXBean().getName();
    }

    public static synchronized JVMService getInstance()
    {
        // Created lazily inside the synchronized method, so concurrent first calls build a single
        // instance.
        if (instance == null)
            instance = new JVMService();
        return instance;
    }

    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    public String getJvmId()
    {
        return jvmId;
    }

    public synchronized void register(FrameworkIntf aComponent)
    {
        // contains uses equals, so registering a component twice lists it once.
        if (!components.contains(aComponent))
            components.add(aComponent);
    }

    public synchronized void deRegister(FrameworkIntf aComponent)
    {
        components.remove(aComponent);
    }

    /**
     * @return a copy of the registered components
     */
    public synchronized List<FrameworkIntf> getComponents()
    {
        // A copy, so callers can iterate while components register or deregister.
        return new ArrayList<FrameworkIntf>(components);
    }
}
