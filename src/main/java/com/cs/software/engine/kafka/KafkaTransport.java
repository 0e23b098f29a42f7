package com.cs.software.engine.kafka;

import com.cs.software.api.FrameworkIntf;
import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.api.TransportIntf;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport whose reads go through consumer and writes through producer. Both are protected and
 * not set here, so consumer must be assigned before any read method or run is used. Reads run
 * from initTransport until close.
 */
public class KafkaTransport extends Thread implements TransportIntf                             
	{                              
	private static final long serialVersionUID = -71763651193982602L;
    private static Logger cat = LoggerFactory.getLogger(KafkaTransport.class.getName());
    private TransportIntf listener;
    
	protected Map<String, String> dataMap;
	protected KafkaConsumerBase consumer;
	protected KafkaProducerBase producer;
	protected ServicesIntf service;
	protected boolean runLoop;
	private boolean readerFlag;
	private boolean writerFlag;
	private boolean listenerFlag;

	public KafkaTransport() 
		{
		}   
                              
	public void initTransport(Map<String, String> aDataMap,ServicesIntf aService)  
		{
		dataMap = aDataMap;
 	    service = aService;
 	    runLoop = true;
		}                              

	public int getUserHashCode()
		{
		return  hashCode();
		}  
	
	/**
	 * Clears runLoop, which ends a blocked readMsg or getMsg after its current one-second poll.
	 */
	public void close()  
		{
		runLoop = false;
		}                              
                              
	/**
	 * Sends the message's toString form. Does nothing when producer is null, and send errors are
	 * printed, not thrown.
	 */
	public void addMsg(MessageIntf aMsg) 
		{
		try {
			if(producer!=null)	{
				producer.sendMessage(aMsg.toString());		
				}
			}
        catch (Exception e)
        	{
            e.printStackTrace();
		    }
		}                              
                              
	/**
	 * Blocks until a message arrives, polling one second per pass. Returns null only once close
	 * has run.
	 */
	public MessageIntf readMsg()  throws Exception 
		{                              
		MessageIntf msg = null;
	
		for (;;)	{
			 if (!runLoop) {
				 return null;
			 }else if (msg == null) {
				 msg=consumer.runConsumerGetMsg(1); 
			}else {
				return msg;
				}
			}
		}                              
                              
	/**
	 * Polls one second per pass, while waited counts the passes in ms, until a message arrives,
	 * aTimeout ms have passed or close has run. The wait is aTimeout rounded up to whole seconds;
	 * an aTimeout of 0 or less returns null without polling.
	 */
	public MessageIntf readMsg(long aTimeout)  throws Exception
		{                              
        long waited = 0;
        long pollMillis = 1000;
		while (runLoop && waited < aTimeout) 
			{
			MessageIntf msg = null;
				 
		    msg =consumer.runConsumerGetMsg(pollMillis / 1000); 
			if (msg != null) 
				return msg;
		          
		    try {Thread.yield();}
		    catch (Exception e) 
		    	{if (cat.isDebugEnabled()) 
		    			cat.warn("Redirecting exception to log file: ", e);
		         else 
		        	 cat.warn("Redirecting exception to log file: " + e);
		    	}
		          
		    // Example: with aTimeout 2500, polls run at waited 0, 1000 and 2000, each for a second,
		    // and the loop ends with null at waited 3000.
		    waited += pollMillis;
		    }
		return null;
		}                              
                              
	public MessageIntf getMsg() throws Exception 
		{
		MessageIntf msg = null;
		for (;;) {
			 if (!runLoop) {
				 return null;
			 }else if (msg == null) {
				 msg=consumer.runConsumerGetMsg(1); 
			}else {
				return msg;
				}
			}	
		}                              
                              
	/**
	 * A single poll of up to 1 second. May return null.
	 */
	public MessageIntf getMsgNoWait() throws Exception 
		{                              
		return consumer.runConsumerGetMsg(1);
		}                              
                              
	public void removeTransport() 
		{
		}                              

	public int size() 
		{
		return 0;
		}

	/**
	 * Returns at once when there is no consumer, or when neither service nor listener is set.
	 * Otherwise blocks in runConsumer until its loop ends. Messages go to the service or are
	 * printed, never to the listener.
	 */
	@Override
	public void run() 
		{
		if(consumer==null)
			return;
		if(service==null&&listener==null)
			return;
		try{
		   consumer.setServiceIntf(service);
		   consumer.runConsumer();
		   if(service==null)	   
		   		{
		   		}
		   }catch(Exception se)
		   	{se.printStackTrace();}   
		}

	/**
	 * Starts this thread, so only one call per instance works. Thread.start throws
	 * IllegalThreadStateException on a second call.
	 */
	public void register(TransportIntf aListener) throws Exception
		{
		listener = aListener;
		start();
		}

	/**
	 * Returns false when the listener took the message, true when there is no listener.
	 */
	public boolean processMsg(MessageIntf aMsg)
		{
		if(listener!=null)
			{
			listener.processMsgListner(aMsg);
			return false;
			}
		return true;
		}
	
	public void shutdown() throws Exception
		{
		removeTransport();
		close();
		}

	public boolean isReader()
		{
		return readerFlag;
		}

	public void setReader(boolean aFlag)
		{
		readerFlag = aFlag;
		}

	public boolean isWriter()
		{
		return writerFlag;
		}

	public void setWriter(boolean aFlag)
		{
		writerFlag = aFlag;
		}

	public boolean isListener()
		{
		return listenerFlag;
		}

	public void setListener(boolean aFlag)
		{
		listenerFlag = aFlag;
		}

	public void register(FrameworkIntf aFramework)
		{
		
		}

	public void deRegister(FrameworkIntf aFramework)
		{
		
		}

	public void initMessage(MessageIntf aData) throws Exception
		{
	
		}

	public void doMessage(MessageIntf aData)
		{
		
		}

	public void doEventMessage(MessageIntf aData)
		{
		
		}

	public MessageIntf getStats()
		{
		return null;
		}

	public FrameworkIntf getJvmService()
		{
		return null;
		}

	public String getJvmId()
		{
		return null;
		}

	public boolean isRunning()
		{
		return false;
		}

	public void setRunning(boolean aFlag)
		{
		
		}

	public boolean isActive()
		{
		return false;
		}

	public void setActive(boolean aFlag)
		{
		
		}

	public long getTotalErrorNumber()
		{
		return 0;
		}

	public void addTotalErrorNumber()
		{
		
		}

	public long getTotalProcessed()
		{
		return 0;
		}

	public void addTotalProcessed()
		{
	
		}

	public long getInProcess()
		{
		return 0;
		}

	public void addInProcess()
		{
		
		}

	public void subtractInProcess()
		{
		
		}

	public long getTotalMsgNumber()
		{
		return 0;
		}

	public void addTotalMsgNumber()
		{
	
		}

	public void resetTotals()
		{
	
		}

	public void init(MessageIntf aMsg)
		{
		
		}

	public String getTransportName()
		{
		return null;
		}

	public void addTransport(TransportIntf aTransport)
		{
		
		}

	public void removeTransport(TransportIntf aTransport)
		{
			
		}

	public boolean processMsgListner(MessageIntf aMsg)
		{
		return false;
		}

	}
