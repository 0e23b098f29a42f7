package com.cs.software.engine;

import com.cs.software.api.MessageIntf;
import com.cs.software.engine.util.ClassCache;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the engines: jobs are queued with sendMessage, and runEngine hands each queued job to
 * the subclass's doJob in the order they were sent.
 */
public abstract class EngineBase implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final int DEF_ERROR_CODE = -9119;
    private static final Logger cat = LoggerFactory.getLogger(EngineBase.class.getName());

    /** Created by the subclass when it first needs to load a class. */
    protected ClassCache classCache;

    private String engineName;
    private String engineVersion;
    private LinkedBlockingQueue<MessageIntf> jobs = new LinkedBlockingQueue<MessageIntf>();

    public EngineBase()
    {
    }

    public void setInfo(String aName, String aVersion)
    {
        engineName = aName;
        engineVersion = aVersion;
    }

    /**
     * Prepares the engine; does nothing by default.
     */
    public void init() throws Exception
    {
    }

    /**
     * Runs one job taken from the queue.
     */
    public abstract void doJob(MessageIntf aMsg) throws Exception;

    public void sendMessage(MessageIntf aMsg)
    {
        // The queue is unbounded, so add never blocks, and other threads may send while runEngine
        // is running.
        jobs.add(aMsg);
    }

    /**
     * Runs every job queued so far, then returns; a failing job stops the run and its exception
     * is thrown, the later jobs stay queued.
     */
    public void runEngine() throws Exception
    {
        MessageIntf msg;
        cat.info(engineName + " " + engineVersion + ": running " + jobs.size() + " job(s)");
        // poll returns null once the queue is empty; jobs sent during the run are taken in the
        // same run, so the logged count can be lower than the jobs run.
        while ((msg = jobs.poll()) != null)
        {
            doJob(msg);
        }
    }

    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }
}
