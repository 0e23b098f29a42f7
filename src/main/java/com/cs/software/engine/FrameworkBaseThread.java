/*
 * Gives pool worker threads the same flags, counters, service data and JVM registration as
 * FrameworkBase, but as a Thread subclass. It keeps no total message counter, and it leaves
 * getDefError to each subclass.
 */
package com.cs.software.engine;

import com.cs.software.api.FrameworkIntf;
import com.cs.software.api.MessageIntf;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the framework threads (pool workers): running and active flags, message counters, the
 * service data that carries the thread's statistics, and registration with the JVM service.
 */
public abstract class FrameworkBaseThread extends Thread implements FrameworkIntf
{
    /**
     * A field initializer runs before a subclass constructor body, so subclasses can use this
     * field in their constructors.
     */
    protected JVMService jvmService = JVMService.getInstance();
    protected MessageIntf serviceData;

    /**
     * The flags are volatile, so a change made by one thread, such as a stop request, is seen by
     * the worker's loop without locking.
     */
    private volatile boolean running;
    private volatile boolean active;
    /**
     * Atomic rather than synchronized, because a worker's run loop holds its own monitor.
     */
    private AtomicLong inProcess = new AtomicLong();
    private AtomicLong totalProcessed = new AtomicLong();
    private AtomicLong totalErrorNumber = new AtomicLong();

    public FrameworkBaseThread()
    {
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
        // JVMService adds a component only when it is absent, so a second register keeps a single
        // entry.
        jvmService.register(this);
    }

    public void deRegister()
    {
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

    /**
     * The counter has no floor, so it matches the work in hand only when each call pairs with one
     * addInProcess.
     */
    public void subtractInProcess()
    {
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

    /**
     * Each concrete thread supplies its own error code, whereas FrameworkBase returns a fixed one.
     */
    public abstract int getDefError();
}
