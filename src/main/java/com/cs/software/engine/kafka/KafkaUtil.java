/*
 * Builds the Properties used to create Kafka consumers and producers. Each method starts from
 * fixed defaults and the public static settings, then copies every entry of the kafka map from
 * JSONUtil.schemaConfigIntf over them, so the configuration file can override any default. The
 * statics are read on each call, so changing them affects later builds.
 */
package com.cs.software.engine.kafka;

import com.cs.software.engine.util.JSONUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;

public class KafkaUtil {

private static final int DEF_ERROR_CODE = -9119;	                                                

/**
 * Used as bootstrap.servers by both builders unless the kafka map sets its own value.
 */
public static String KAFKA_BROKERS = "localhost:9092";
public static Integer MESSAGE_COUNT=1000;
public static String CLIENT_ID="client1";
public static Integer MAX_NO_MESSAGE_FOUND_COUNT=100;
public static String OFFSET_RESET_LATEST="latest";
public static String OFFSET_RESET_EARLIEST="earliest";
/**
 * Becomes the consumer's max.poll.records; at 1, each poll in KafkaConsumerBase yields at most one
 * record.
 */
public static Integer MAX_POLL_RECORDS=1;

public static Properties getConsumerProperties(String aGroupId) throws Exception {
	  
	   Properties configProperties = new Properties();
       configProperties.put(ConsumerConfig.CLIENT_ID_CONFIG, "simple");
       configProperties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA_BROKERS);
       configProperties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG,
                        LongDeserializer.class.getName())  ;
       configProperties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
                        StringDeserializer.class.getName())  ;
       configProperties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, MAX_POLL_RECORDS);
       // The caller commits offsets after each poll, as KafkaConsumerBase does with commitSync.
       configProperties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
	   // A group with no committed offset starts from the topic's first record.
	   configProperties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, OFFSET_RESET_EARLIEST);
	 
	   // schemaConfigIntf must be set before this call, or this dereference throws
	   // NullPointerException; a map entry with a null value also throws, because Properties
	   // rejects nulls.
	   Map<String,String> kafkaMap = JSONUtil.schemaConfigIntf.getKafkaMap();
	   if(kafkaMap!=null) {
			Iterator<String>  it = kafkaMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = kafkaMap.get(key);
				configProperties.put(key,value);
			}
		}
      
	   // Set after the map overlay, so the aGroupId argument always wins over a group.id in the
	   // configuration file.
	   configProperties.put(ConsumerConfig.GROUP_ID_CONFIG, aGroupId);	 
	  
	   return configProperties;
	
	}

	/**
	 * Uses the same overlay as the consumer but sets no group id; keys are sent as byte arrays and
	 * values as strings unless the map overrides the serializers.
	 */
	public static Properties getProducerProperties() throws Exception {
		   
		Properties configProperties = new Properties();
		configProperties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA_BROKERS);
		configProperties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,
                   		 "org.apache.kafka.common.serialization.ByteArraySerializer")  ;
		configProperties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG,
	                     	"org.apache.kafka.common.serialization.StringSerializer")  ;
		Map<String,String> kafkaMap = JSONUtil.schemaConfigIntf.getKafkaMap();
		if(kafkaMap!=null) {
			Iterator<String>  it = kafkaMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = kafkaMap.get(key);
				configProperties.put(key,value);
			}
		}		
		return configProperties;	
	}

	public static int getDefError()
		{            
		return DEF_ERROR_CODE;
		}                                                   

}
