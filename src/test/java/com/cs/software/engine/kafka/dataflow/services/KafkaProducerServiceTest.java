/*
 * Tests KafkaProducerService. A message carrying KafkaTopic and __Payload is sent to that topic
 * with error code 0 and read back by a consumer. An empty topic sets error code 1 and a fixed
 * error text.
 */
package com.cs.software.engine.kafka.dataflow.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cs.software.engine.DataFlowMessage;
import com.cs.software.engine.kafka.KafkaConsumerBase;
import com.cs.software.engine.util.JSONUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs the broker of scripts/kafka.sh on localhost:9092.
 */
public class KafkaProducerServiceTest {

	@BeforeAll
	public static void config() throws Exception {
		JSONUtil.setSchemaConfigFile(Files.readAllBytes(Paths.get("src/main/resources/SchemaConfig.json")));
	}

	/**
	 * Runs the service with a null init message and the service as its own ServicesIntf; the
	 * outcome lands in the error fields of the message.
	 */
	private static DataFlowMessage run(String aTopic, String aPayload) throws Exception {
		DataFlowMessage msg = new DataFlowMessage();
		msg.setParam("KafkaTopic", aTopic);
		msg.setParam("__Payload", aPayload);
		KafkaProducerService service = new KafkaProducerService();
		service.init(null, service, msg);
		service.runService();
		return msg;
	}

	@Test
	public void sendsPayloadToKafkaTopic() throws Exception {
		String topic = "producer" + System.nanoTime();
		// Each run uses a new topic, and a new group reads it from its first record.
		assertEquals(0, run(topic, "hello").getErrorCode());
		KafkaConsumerBase consumer = new KafkaConsumerBase();
		consumer.init("g" + topic, topic);
		assertEquals("hello", consumer.runConsumerGetMsg(30).getParam("__Payload"));
	}

	@Test
	public void noTopicSetsErrorOne() throws Exception {
		// An empty topic name counts as no topic.
		DataFlowMessage msg = run("", "hello");
		assertEquals(1, msg.getErrorCode());
		assertEquals("No Kafka Topic Defined - message can not be delivered", msg.getErrorMessage());
	}
}
