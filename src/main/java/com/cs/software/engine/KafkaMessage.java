package com.cs.software.engine;

/**
 * One Kafka record as a data-flow message: KafkaConsumerBase and the Kafka reader put the record's
 * fields on it as "__" parameters. Being a DataFlowMessage, it can also go to KafkaProducerService.
 */
public class KafkaMessage extends DataFlowMessage
	{
	private static final long serialVersionUID = 1L;

	public KafkaMessage()
		{
		}
	}
