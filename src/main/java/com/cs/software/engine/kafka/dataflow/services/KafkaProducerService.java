/*
 * Sends the payload of a dataflow message to the Kafka topic named in its KafkaTopic parameter.
 * The outcome is recorded on that same message through its error code: 0 once sent, and 1 when no
 * topic is set or any step throws.
 */
package com.cs.software.engine.kafka.dataflow.services;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.DataFlowMessage;
import com.cs.software.engine.DataFlowServiceBase;
import com.cs.software.engine.kafka.KafkaProducerBase;

public class KafkaProducerService extends DataFlowServiceBase
{

	private static final long serialVersionUID = -6340372261491827961L;

	private static final String PARAM_KAFKA_TOPIC = "KafkaTopic";

	private KafkaProducerBase kafkaWriter;

	public KafkaProducerService()
	{
		kafkaWriter = new KafkaProducerBase();
	}

	@Override
	public MessageIntf runService()
	{
		String payLoadType = null;
		String payLoad = null;
		String topic;
		DataFlowMessage msg = (DataFlowMessage) getMessage();
		try
		{
			topic = (String) msg.getParam(PARAM_KAFKA_TOPIC);
			if (topic != null && !topic.isEmpty())
			{
				payLoadType = (String) msg.getParam("__Payload Type");
				payLoad = (String) msg.getParam("__Payload");
				// The topic comes from each message, so init is called on every run, before
				// sendMessage, rather than once in the constructor.
				kafkaWriter.init(topic);
				kafkaWriter.sendMessage(formatKafkaMessage(payLoadType, payLoad));
				msg.setErrorCode(0);
			}
			else
			{
				msg.setErrorMessage("No Kafka Topic Defined - message can not be delivered");
				msg.setErrorCode(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			msg.setErrorMessage(e.getMessage());
			msg.setErrorCode(1);
		}
		return msg;
	}

	/**
	 * Returns the payload unchanged and ignores its type. A subclass can override it to reshape
	 * the text before it is sent.
	 */
	public String formatKafkaMessage(String aPayloadType, String aPayload)
	{
		return aPayload;
	}

	@Override
	public ServicesIntf cloneService() throws Exception
	{
		return new KafkaProducerService();
	}

}
