/*
 * Tests KafkaTransport as a message queue backed by one topic. addMsg sends, and readMsg, timed
 * readMsg, getMsg and getMsgNoWait each return the next record. A timed read on an empty topic
 * gives null, and close ends a blocked getMsg with null. WorkerThreadTransport pulls from the
 * transport into a pool that runs StepService.
 */
package com.cs.software.engine.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.cs.software.api.MessageIntf;
import com.cs.software.engine.DataFlowMessage;
import com.cs.software.engine.threadpool.PoolMgr;
import com.cs.software.engine.threadpool.ThreadMgr;
import com.cs.software.engine.threadpool.WorkerThreadTransport;
import com.cs.software.engine.util.JSONUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs the broker of scripts/kafka.sh on localhost:9092.
 */
public class KafkaTransportTest {

	@BeforeAll
	public static void config() throws Exception {
		JSONUtil.setSchemaConfigFile(Files.readAllBytes(Paths.get("src/main/resources/SchemaConfig.json")));
	}

	/**
	 * Starts the transport with empty settings and a null second argument, then sets its producer
	 * and consumer fields directly, which works from the same package, on one topic with group "g"
	 * plus the topic.
	 */
	static KafkaTransport transport(String aTopic) throws Exception {
		KafkaTransport transport = new KafkaTransport();
		transport.initTransport(new HashMap<String, String>(), null);
		transport.producer = new KafkaProducerBase();
		transport.producer.init(aTopic);
		transport.consumer = new KafkaConsumerBase();
		transport.consumer.init("g" + aTopic, aTopic);
		return transport;
	}

	@Test
	public void addMsgSendsAndEachReadReturnsARecord() throws Exception {
		KafkaTransport transport = transport("transport" + System.nanoTime());
		// Sends N=0 to N=3; each payload is the map text, such as "{N=0}".
		for (int i = 0; i < 4; i++) {
			DataFlowMessage msg = new DataFlowMessage();
			msg.setParam("N", i);
			transport.addMsg(msg);
		}
		// Each of the four read methods takes one record, and the asserts rely on the records
		// arriving in send order.
		assertEquals("{N=0}", transport.readMsg().getParam("__Payload"));
		assertEquals("{N=1}", transport.readMsg(30000).getParam("__Payload"));
		assertEquals("{N=2}", transport.getMsg().getParam("__Payload"));
		assertEquals("{N=3}", transport.getMsgNoWait().getParam("__Payload"));
	}

	@Test
	public void timedReadWaitsMillisecondsAndCloseEndsABlockedRead() throws Exception {
		KafkaTransport transport = transport("empty" + System.nanoTime());
		// Two polls of a second, where it was one poll of 2000 seconds.
		assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> transport.readMsg(2000)));

		// Starts non-null, so a null afterwards proves that getMsg returned null instead of never
		// returning.
		AtomicReference<MessageIntf> read = new AtomicReference<MessageIntf>(new DataFlowMessage());
		Thread reader = new Thread(() -> {
			try {
				read.set(transport.getMsg());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.start();
		// The pause gives the reader time to block inside getMsg before close.
		Thread.sleep(1500);
		transport.close();
		reader.join(10000);
		assertFalse(reader.isAlive());
		assertNull(read.get());
	}

	@Test
	public void workerThreadTransportFeedsAPoolFromKafka() throws Exception {
		KafkaTransport transport = transport("pool" + System.nanoTime());
		ThreadMgr tm = ThreadMgr.getInstance("kafkaTransportTest");
		// Pool "kafka" builds StepService instances by class name.
		tm.setPoolMgr("kafka", KafkaConsumerBaseTest.StepService.class.getName(), 1, 1, 5);
		PoolMgr pm = tm.getPoolMgr("kafka");
		WorkerThreadTransport feeder = new WorkerThreadTransport(pm, "kafkaFeeder", new KafkaConsumerBaseTest.StepService(), transport);
		// The service data is looked up under the feeder's own name.
		feeder.setServiceData(pm.getPoolServiceData(feeder.getName()));
		feeder.init();
		feeder.start();
		DataFlowMessage msg = new DataFlowMessage();
		msg.setParam("N", 7);
		transport.addMsg(msg);
		// The feeder ran the sent message through StepService; its payload is "{N=7}".
		assertEquals("init pre run post {N=7}", KafkaConsumerBaseTest.StepService.done.poll(60, TimeUnit.SECONDS));
		// Shutting down, then joining with a limit, shows that the feeder thread really ends.
		feeder.shutdown();
		feeder.join(10000);
		assertFalse(feeder.isAlive());
		tm.shutdownPoolMgr("kafka");
	}
}
