package com.cs.software.engine;

import com.cs.software.api.FrameworkIntf;
import com.cs.software.api.MessageIntf;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the framework components (pools and managers): running and active flags, message
 * counters, the service data that carries the component's statistics, and registration with the
 * JVM service.
 */
public class FrameworkBase implements FrameworkIntf, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final int DEF_ERROR_CODE = -9100;

    /**
     * Set here, so subclasses may use it in their constructors.
     */
    protected transient JVMService jvmService = JVMService.getInstance();
    /**
     * Null until setServiceData.
     */
    protected MessageIntf serviceData;

    /**
     * volatile, so a flag set by one thread is seen by the others without locking.
     */
    private volatile boolean running;
    private volatile boolean active;
    /**
     * Atomic rather than synchronized, so a counter never waits on the monitor of a pool or a
     * worker thread.
     */
    private AtomicLong inProcess = new AtomicLong();
    private AtomicLong totalProcessed = new AtomicLong();
    private AtomicLong totalErrorNumber = new AtomicLong();
    private AtomicLong totalMsgNumber = new AtomicLong();

    public FrameworkBase()
    {
    }

    public String getName()
    {
        // The class name, so two components of one class share a name.
        return getClass().getName();
    }

    /**
     * @return the service name of the JVM service
     */
    public String getServiceName()
    {
        return jvmService.getServiceName();
    }

    public MessageIntf getServiceData()
    {
        return serviceData;
    }

    public void setServiceData(MessageIntf aServiceData)
    {
        serviceData = aServiceData;
    }

    public void register()
    {
        // JVMService adds a component once; FrameworkBase keeps Object.equals, so two distinct
        // components are both listed.
        jvmService.register(this);
    }

    public void deRegister()
    {
        // Does nothing when the component is not registered.
        jvmService.deRegister(this);
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setRunning(boolean aFlag)
    {
        running = aFlag;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean aFlag)
    {
        active = aFlag;
    }

    public long getInProcess()
    {
        return inProcess.get();
    }

    public void addInProcess()
    {
        inProcess.incrementAndGet();
    }

    public void subtractInProcess()
    {
        // Nothing stops the count going below zero, so each subtract must follow an add.
        inProcess.decrementAndGet();
    }

    public long getTotalProcessed()
    {
        return totalProcessed.get();
    }

    public void addTotalProcessed()
    {
        totalProcessed.incrementAndGet();
    }

    public long getTotalErrorNumber()
    {
        return totalErrorNumber.get();
    }

    public void addTotalErrorNumber()
    {
        totalErrorNumber.incrementAndGet();
    }

    public long getTotalMsgNumber()
    {
        return totalMsgNumber.get();
    }

    public void addTotalMsgNumber()
    {
        totalMsgNumber.incrementAndGet();
    }

    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }
}
