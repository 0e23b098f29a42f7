/*
 * Reads records from one Kafka topic for a consumer group and turns each one into a KafkaMessage,
 * which goes either back to the caller or to a ServicesIntf. init sets the group and topic, and it
 * must run before either read path, because both build the consumer from them through KafkaUtil.
 * runConsumerGetMsg does one poll per call on a consumer it builds once, while runConsumer polls
 * in an endless loop and passes each record to processMessage. Both paths commit offsets
 * synchronously after every poll through doCommitSync, because the consumer properties turn
 * auto-commit off.
 */
package com.cs.software.engine.kafka;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.KafkaMessage;
import com.cs.software.engine.util.JSONUtil;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import org.apache.kafka.clients.consumer.CommitFailedException;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaConsumerBase
	{                      
	private static final int DEF_ERROR_CODE = -9119;	                                                
		
	public static String KAFKA_BROKERS = "localhost:9092";
	public static Integer MESSAGE_COUNT=1000;
	public static String CLIENT_ID="client1";
	public static Integer MAX_NO_MESSAGE_FOUND_COUNT=100;
	public static String OFFSET_RESET_LATEST="latest";
	public static String OFFSET_RESET_EARLIEST="earliest";
	public static Integer MAX_POLL_RECORDS=1;

	/**
	 * Built on first use by runConsumerGetMsg or replaced by runConsumer, and shared by both;
	 * KafkaConsumer is not thread-safe, so calls on one instance must not overlap.
	 */
	private KafkaConsumer<String,String> kafkaConsumer;
	/**
	 * When null, processMessage only prints each record; otherwise each record drives this
	 * service's init and run steps.
	 */
	private ServicesIntf service;
	private String topicName;
	private String groupId;
	
	public KafkaConsumerBase() throws Exception
		{
		}
	
	public void init(String aGroupId,String aTopicName) 
		{
		groupId = aGroupId;
      topicName = aTopicName;
		}
	
	public String getGroupId()
		{
		return groupId;
		}
	
	public String getTopicName()
		{
		return topicName;
		}

	public void setServiceIntf(ServicesIntf aService)
		{
		service = aService;
		}
	
	/**
	 * Polls once for up to aSeconds and returns the record as a KafkaMessage, or null when the
	 * poll brings none. For example, aSeconds 1 on an empty topic blocks about a second and then
	 * returns null. The consumer is built and subscribed only on the first call, so later changes
	 * to groupId or topicName have no effect on it.
	 */
	public MessageIntf runConsumerGetMsg(long aSeconds) throws Exception
    {                          
	 KafkaMessage msg = null;
	 if(kafkaConsumer==null)
	 	{
    	 Properties configProperties = KafkaUtil.getConsumerProperties(groupId);
         kafkaConsumer = new KafkaConsumer(configProperties);
         kafkaConsumer.subscribe(Collections.singletonList(this.topicName));
	 	} 
    
     ConsumerRecords<String, String> records= kafkaConsumer.poll(Duration.ofSeconds(aSeconds));
     
     // KafkaUtil sets max.poll.records to 1, so there is normally at most one record; if the
     // configuration map raises it, msg ends up holding only the last record of the batch.
     for (Iterator iterator = records.iterator(); iterator.hasNext();)
     	{
        ConsumerRecord<String, String> record =  (ConsumerRecord<String, String>) iterator.next();
        msg = new KafkaMessage();
  		// These parameter names are the ones processMessage reads back when printing.
  		msg.setParam("__Record Key",record.key());
   	    msg.setParam("__Payload",record.value());
   	    msg.setParam("__K Record Partition",record.partition());
   	    msg.setParam("__K Record Offset",record.offset());
   	    msg.setParam("__K Record Topic",record.topic());
   	    msg.setParam("__K Record Headers",record.headers());
   	    msg.setParam("__K Record Timestamp",new Long(record.timestamp()));	
   	    }
     
     // Runs even when no record came, and before the caller handles msg, so a returned record is
     // already committed.
     doCommitSync();
     return msg;
  	
   	}
	
	/**
	 * Always builds a new consumer, replacing any created by runConsumerGetMsg. The loop only ends
	 * through an exception, which is printed and rethrown. The finally block then closes the
	 * consumer, but the field still points at it.
	 */
	public void runConsumer() throws Exception
    {                          
     Properties configProperties = KafkaUtil.getConsumerProperties(groupId);
     kafkaConsumer = new KafkaConsumer(configProperties);
     kafkaConsumer.subscribe(Collections.singletonList(this.topicName));
     
     // Start processing messages
     try {
         while (true) {
           // Each pass waits up to 100 seconds for records; an empty poll just loops again.
           ConsumerRecords<String, String> records= kafkaConsumer.poll(Duration.ofSeconds(100));
           
           for (Iterator iterator = records.iterator(); iterator.hasNext();)
           	{
              ConsumerRecord<String, String> record =  (ConsumerRecord<String, String>) iterator.next();
              KafkaMessage msg = new KafkaMessage();
       		  msg.setParam("__Record Key",record.key());
        	  msg.setParam("__Payload",record.value());
        	  msg.setParam("__K Record Partition",record.partition());
        	  msg.setParam("__K Record Offset",record.offset());
        	  msg.setParam("__K Record Topic",record.topic());
        	  msg.setParam("__K Record Headers",record.headers());
        	  msg.setParam("__K Record Timestamp",new Long(record.timestamp()));	
        	  // processMessage catches its own exceptions, so a failing record stops neither the
        	  // loop nor the commit below.
        	  processMessage(msg);
        	  }
           
           // The offsets of a batch are committed only after every record in it has gone through
           // processMessage.
           doCommitSync();
           }
         }
         catch (Exception ex)
        	 {
        	 System.out.println("Exception caught " + ex.getMessage());
        	 throw ex;
        	 } finally {
        	   kafkaConsumer.close();
        	   System.out.println("After closing KafkaConsumer");
        	 }
   	}                          
                               
	/**
	 * On the service path, init receives the message and then the pre, main and post steps run in
	 * that order. Any exception is printed and dropped, so the caller never sees it.
	 */
	public void processMessage(KafkaMessage aMessage) 
		{                          
		try {
			if(service==null)
				{
				String threadName = "Kafka Consumer";  
				  System.out.println(threadName + " - Record Key: " + aMessage.getParam("__Record Key")); 
				  System.out.println(threadName + " - Record value: " + aMessage.getParam("__Payload"));
				  System.out.println(threadName + " - Record partition: " + aMessage.getParam("__K Record Partition"));
				  System.out.println(threadName + " - Record offset: " + aMessage.getParam("__K Record Offset"));
				  System.out.println(threadName + " - Record Topic: " + aMessage.getParam("__K Record Topic"));
				  System.out.println(threadName + " - Record Headers: " + aMessage.getParam("__K Record Headers"));
				  System.out.println(threadName + " - Record Timestamp: " + aMessage.getParam("__K Record Timestamp"));
				}
			else
				{
				service.init(null,service,aMessage);
				service.runServicePre();
				service.runService();
				service.runServicePost();
				}
			}
		catch (Exception e)
			{
		    e.printStackTrace();
		    }	
		}                          
	
   // Commits synchronously; a failed commit is ignored, any other error goes to the caller
   private void doCommitSync()                                                       
       {                      
       try {                  
		   // Commits the offsets returned by the most recent poll on this consumer.
		   kafkaConsumer.commitSync();
       } catch (CommitFailedException e) {
       } catch (Exception e) {
           throw e;
        }                    
       }                                                                           
                                  
	/**
	 * Arguments: group id, topic and the schema configuration file whose kafka map holds the
	 * settings (bootstrap.servers and so on). Prints every record of the topic until stopped.
	 * Exit code 1 when the arguments, the configuration, the consumer setup or the poll loop
	 * throw.
	 */
	public static void main(String[] args)
	    {
        try
        	{
        	// Must come first, because KafkaUtil reads the kafka map from
        	// JSONUtil.schemaConfigIntf when it builds the consumer properties.
        	JSONUtil.setSchemaConfigFile(args[2]);
        	KafkaConsumerBase consumer = new KafkaConsumerBase();
        	consumer.init(args[0], args[1]);
            consumer.runConsumer();
            }
        catch (Exception e)
        	{
        	e.printStackTrace();
        	System.exit(1);
        	}
        System.exit(0);
	    }          
	
	/**
	 * Returns the fixed DEF_ERROR_CODE, the same value KafkaUtil.getDefError returns.
	 */
	public int getDefError()
    {            
    return DEF_ERROR_CODE;
    }	   	
		                                                
	}
