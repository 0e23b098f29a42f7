/*
 * Runs KafkaConsumerBase against a live broker. One test reads a single record as a KafkaMessage.
 * Another runs the endless consume loop on a daemon thread that feeds StepService. A third sets
 * the interrupt flag so that a commit fails, and a fourth starts main in a child JVM and reads
 * what it prints. Each test uses a topic suffixed with System.nanoTime, so each starts empty, its
 * first record has offset 0, and no group carries offsets over from another run.
 */
package com.cs.software.engine.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.DataFlowServiceBase;
import com.cs.software.engine.KafkaMessage;
import com.cs.software.engine.util.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.errors.InterruptException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs the broker of scripts/kafka.sh on localhost:9092.
 */
public class KafkaConsumerBaseTest {

	/**
	 * Records the order in which the consumer drives it, with the payload of each record.
	 */
	public static class StepService extends DataFlowServiceBase {
		private static final long serialVersionUID = 1L;
		/**
		 * Static, so the instance made by cloneService reports to the same queue, which
		 * KafkaTransportTest also polls.
		 */
		static BlockingQueue<String> done = new LinkedBlockingQueue<String>();
		/**
		 * Per-instance log of the calls; init resets it to "init", so the reported string shows
		 * the order in which the calls came.
		 */
		private String steps;

		@Override
		public void init(MessageIntf anInitMsg, ServicesIntf aService, MessageIntf aMsg) throws Exception {
			super.init(anInitMsg, aService, aMsg);
			steps = "init";
		}

		@Override
		public void runServicePre() {
			steps += " pre";
		}

		@Override
		public MessageIntf runService() {
			steps += " run";
			// Returns the same message, so runServicePost can read its payload.
			return getMessage();
		}

		@Override
		public void runServicePost() {
			// Reports only at the end, so a poll of the queue sees the whole sequence at once.
			done.add(steps + " post " + getMessage().getParam("__Payload"));
		}

		@Override
		public ServicesIntf cloneService() {
			return new StepService();
		}
	}

	@BeforeAll
	public static void config() throws Exception {
		// Loads the schema configuration that JSONUtil holds statically; it must be set before any
		// test builds a producer or consumer.
		JSONUtil.setSchemaConfigFile(Files.readAllBytes(Paths.get("src/main/resources/SchemaConfig.json")));
	}

	@Test
	public void readsRecordsAsKafkaMessagesAndRunsThemThroughTheService() throws Exception {
		// A new topic per run means the record below gets offset 0, as asserted.
		String topic = "consumer" + System.nanoTime();
		KafkaProducerBase producer = new KafkaProducerBase();
		producer.init(topic);
		producer.sendMessage("first");

		KafkaConsumerBase consumer = new KafkaConsumerBase();
		// The two consumers use different groups, "get" and "run", so each one receives the
		// record.
		consumer.init("get" + topic, topic);
		MessageIntf msg = consumer.runConsumerGetMsg(30);
		assertTrue(msg instanceof KafkaMessage);
		assertEquals("first", msg.getParam("__Payload"));
		// Record metadata arrives as parameters named with the "__K Record" prefix.
		assertEquals(topic, msg.getParam("__K Record Topic"));
		assertEquals(0L, msg.getParam("__K Record Offset"));

		KafkaConsumerBase loop = new KafkaConsumerBase();
		loop.init("run" + topic, topic);
		loop.setServiceIntf(new StepService());
		// runConsumer never returns; the daemon thread ends with the test JVM.
		Thread thread = new Thread(() -> {
			try {
				loop.runConsumer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		// A poll that times out after 60 seconds returns null and fails here.
		assertEquals("init pre run post first", StepService.done.poll(60, TimeUnit.SECONDS));
	}

	@Test
	public void commitThatKeepsFailingThrowsItsError() throws Exception {
		String topic = "commit" + System.nanoTime();
		KafkaProducerBase producer = new KafkaProducerBase();
		producer.init(topic);
		producer.sendMessage("first");
		producer.sendMessage("second");

		KafkaConsumerBase consumer = new KafkaConsumerBase();
		consumer.init("get" + topic, topic);
		// A preemptive timeout makes a hang fail the test instead of blocking it.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			assertEquals("first", consumer.runConsumerGetMsg(30).getParam("__Payload"));
			// The second record was fetched with the first, so only the commit after it meets the
			// interrupt, and every commit from then on throws.
			Thread.currentThread().interrupt();
			// InterruptException is the unchecked Kafka client exception raised when the thread is
			// interrupted.
			assertThrows(InterruptException.class, () -> consumer.runConsumerGetMsg(30));
		});
	}

	@Test
	public void mainPrintsEachRecordOfItsTopic() throws Exception {
		String topic = "main" + System.nanoTime();
		KafkaProducerBase producer = new KafkaProducerBase();
		producer.init(topic);
		producer.sendMessage("printed");

		// main never returns, so it runs in a JVM of its own, ended once it has printed the record.
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), KafkaConsumerBase.class.getName(),
			"group" + topic, topic, "src/main/resources/SchemaConfig.json").redirectErrorStream(true).start();
		// A main that prints nothing is ended after two minutes, which ends the reads below.
		CompletableFuture.delayedExecutor(120, TimeUnit.SECONDS).execute(main::destroyForcibly);
		// Stdout and stderr are merged, so the reader sees all output of the child JVM.
		try (BufferedReader out = new BufferedReader(new InputStreamReader(main.getInputStream()))) {
			String line;
			// Skips every line until the value line.
			while ((line = out.readLine()) != null && !line.equals("Kafka Consumer - Record value: printed")) {
			}
			// A null line means the process ended or was destroyed before printing the value.
			assertEquals("Kafka Consumer - Record value: printed", line);
			// The partition line must come straight after the value line.
			assertEquals("Kafka Consumer - Record partition: 0", out.readLine());
		} finally {
			// main never returns, so the process is always destroyed.
			main.destroyForcibly();
		}
	}
}
