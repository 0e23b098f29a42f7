package com.cs.software.engine.kafka;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Sends text records, with no key, to one topic. The producer is made once, from
 * KafkaUtil.getProducerProperties(), so init may be called for every message to change the topic.
 */
public class KafkaProducerBase
	{
	private static final int DEF_ERROR_CODE = -9119;

	/**
	 * The key type is byte[], but records go out with no key, so the producer's partitioner picks
	 * the partition.
	 */
	private Producer<byte[],String> kafkaProducer;
	private String topicName;

	public KafkaProducerBase()
		{
		}

	public void init(String aTopicName) throws Exception
		{
		topicName = aTopicName;
		// Only the first init builds the producer and reads the properties; later calls change
		// only the topic. init must run before sendMessage.
		if(kafkaProducer==null)
			kafkaProducer = new KafkaProducer<byte[],String>(KafkaUtil.getProducerProperties());
		}

	/**
	 * Waits until the broker has the record, so a failed send throws here.
	 */
	public void sendMessage(String aMessage) throws Exception
		{
		// get() blocks until the broker acknowledges; a failed send comes out as an
		// ExecutionException.
		kafkaProducer.send(new ProducerRecord<byte[],String>(topicName, aMessage)).get();
		}

	public int getDefError()
		{
		return DEF_ERROR_CODE;
		}
	}
