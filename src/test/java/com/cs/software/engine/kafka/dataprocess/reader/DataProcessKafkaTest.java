/*
 * Runs the KafkaOrders sample job end to end. runJob gives each run its own input topic, group and
 * output topic, sends the records, and runs DataProcess on a thread. It then collects the writer's
 * output with a plain KafkaConsumer for up to 30 seconds and interrupts the reader. The item
 * helper builds the same HashMap text the writer publishes per item line. The tests cover several
 * records per poll, a failed DATE field, a record with no value, and a pooled run whose first
 * record checks the committed offset.
 */
package com.cs.software.engine.kafka.dataprocess.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.cs.software.api.MessageIntf;
import com.cs.software.engine.KafkaMessage;
import com.cs.software.engine.dataprocess.DataProcess;
import com.cs.software.engine.dataprocess.DataProcessConfig;
import com.cs.software.engine.kafka.KafkaProducerBase;
import com.cs.software.engine.kafka.KafkaUtil;
import com.cs.software.engine.kafka.dataflow.services.KafkaService;
import com.cs.software.engine.threadpool.ThreadMgr;
import com.cs.software.engine.util.JSONUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the sample job KafkaOrders against the broker on localhost:9092: records sent to its input
 * topic come out of the Kafka writer on its output topic, one field map per item line.
 */
public class DataProcessKafkaTest {

	/**
	 * KafkaService whose first record looks, two seconds in, whether its group has committed past
	 * that record.
	 */
	public static class CommitCheckingKafkaService extends KafkaService {
		private static final long serialVersionUID = 1L;
		/**
		 * getAndSet lets exactly one worker, across the whole JVM, do the check, even when three
		 * run at once.
		 */
		static final AtomicBoolean first = new AtomicBoolean(true);
		/**
		 * Volatile because a worker writes it and the test thread reads it; it stays null if the
		 * check never ran or threw.
		 */
		static volatile Boolean committedPast;

		@Override
		public MessageIntf runService() {
			MessageIntf msg = getMessage();
			if (first.getAndSet(false)) {
				// Partition 0 of the record's topic; the check assumes the topic has one
				// partition.
				TopicPartition partition = new TopicPartition((String) msg.getParam("__K Record Topic"), 0);
				try (KafkaConsumer<Long, String> consumer = new KafkaConsumer<Long, String>(
						KafkaUtil.getConsumerProperties("KafkaOrders_" + partition.topic().substring("Orders_".length())))) {
					// Holds this record in progress for two seconds, while the other workers may
					// finish and commit.
					Thread.sleep(2000);
					OffsetAndMetadata offset = consumer.committed(Collections.singleton(partition)).get(partition);
					// A committed offset is the next record to read, so a value above this
					// record's offset means a commit passed a record still running; no commit
					// counts as not past.
					committedPast = offset != null && offset.offset() > (Long) msg.getParam("__K Record Offset");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return super.runService();
		}
	}

	@BeforeAll
	static void loadSchemaConfig() throws Exception {
		JSONUtil.setSchemaConfigFile(Files.readAllBytes(Paths.get("src/main/resources/SchemaConfig.json")));
	}

	@Test
	void inlineReaderPublishesTheItemsOfEachRecordOnce() throws Exception {
		// Several records per poll: each must reach the template once, as its own page of lines.
		JSONUtil.schemaConfigIntf.getKafkaMap().put("max.poll.records", "10");
		try {
			// The ORDER lines publish nothing, so the two records give three item lines.
			List<String> items = runJob(config("1"), Arrays.asList("ORDER,1001\nITEM,A100,2,9.99\nITEM,B200,1,5.00",
					"ORDER,1002\nITEM,C300,4,1.25"), 3);
			assertEquals(Arrays.asList(item("A100", "2", "9.99"), item("B200", "1", "5.00"), item("C300", "4", "1.25")),
					items);
		} finally {
			JSONUtil.schemaConfigIntf.getKafkaMap().remove("max.poll.records");
		}
	}

	@Test
	void failedFieldLeavesTheLaterFieldsAndRecordsUnderTheirNames() throws Exception {
		// A SKU that is no date fails as a DATE field.
		DataProcessConfig config = config("1");
		// The first field of the first block is SKU, as the SKU_ERR key below shows.
		config.getTemplate().getBlocks().get(0).getFields().get(0).setDataType("DATE");
		List<String> items = runJob(config, Arrays.asList("ITEM,A100,2,9.99", "ITEM,2026-12-01,1,5.00"), 2);
		Map<String, Object> failed = new HashMap<String, Object>();
		failed.put("SKU_ERR", "A100");
		failed.put("QTY", "2");
		failed.put("PRICE", "9.99");
		// The failed value is published under SKU_ERR with its raw text, the other fields keep
		// their names, and the next record is unaffected.
		assertEquals(Arrays.asList(failed.toString(), item("2026-12-01", "1", "5.00")), items);
	}

	@Test
	void recordWithoutValueFailsTheReaderAndTheService() throws Exception {
		DataProcessConfig config = config("1");
		// runJob is not used here, because the reader must end by throwing instead of being
		// interrupted.
		String run = "null_" + System.nanoTime();
		config.getInputMap().put("TopicName", "Orders_" + run);
		config.getInputMap().put("GroupId", "KafkaOrders_" + run);
		config.getOutputMap().put("OutputTable", "OrderItems_" + run);
		KafkaProducerBase producer = new KafkaProducerBase();
		producer.init("Orders_" + run);
		producer.sendMessage(null);
		// The null value must make runProcess throw within 60 seconds instead of polling on.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(NullPointerException.class,
				() -> new DataProcess().runProcess(config, config.getTemplate())));

		// An empty KafkaMessage with no payload also sets error code 1 in KafkaService.
		KafkaMessage msg = new KafkaMessage();
		KafkaService service = new KafkaService();
		service.init(null, service, msg);
		service.runService();
		assertEquals(1, msg.getErrorCode());
	}

	@Test
	void pooledReaderRunsEachRecordThroughKafkaService() throws Exception {
		// Sixty records of five lines on three workers: each line is published once with its own values,
		// and no offset is committed past a record still running.
		DataProcessConfig config = config("3");
		config.getInputMap().put("MinThreads", "2");
		config.getInputMap().put("ServiceClassName", CommitCheckingKafkaService.class.getName());
		List<String> records = new ArrayList<String>();
		List<String> expected = new ArrayList<String>();
		for (int r = 1; r <= 60; r++) {
			StringBuilder record = new StringBuilder("ORDER," + r);
			for (int l = 1; l <= 5; l++) {
				record.append("\nITEM,P" + r + "-" + l + "," + r + "," + l + ".00");
				expected.add(item("P" + r + "-" + l, String.valueOf(r), l + ".00"));
			}
			records.add(record.toString());
		}
		try {
			List<String> items = runJob(config, records, expected.size());
			// Workers finish out of order, so both lists are sorted before they are compared.
			Collections.sort(items);
			Collections.sort(expected);
			assertEquals(expected, items);
			// FALSE rather than null also proves that the check ran.
			assertEquals(Boolean.FALSE, CommitCheckingKafkaService.committedPast);
		} finally {
			// Stops the job's worker pool so that its threads do not outlive the test.
			ThreadMgr.getInstance().shutdownPoolMgr("DataProcessKafka");
		}
	}

	private static String item(String aSku, String aQty, String aPrice) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("SKU", aSku);
		map.put("QTY", aQty);
		map.put("PRICE", aPrice);
		return map.toString();
	}

	/** The sample job with the given MaxThreads. */
	private static DataProcessConfig config(String aMaxThreads) throws Exception {
		// Parsed anew on each call, so one test's changes never reach another.
		DataProcessConfig config = (DataProcessConfig) JSONUtil.getObjectFromData(
				Files.readAllBytes(Paths.get("src/main/resources/dataprocess/KafkaOrders.json")), DataProcessConfig.class);
		config.getInputMap().put("MaxThreads", aMaxThreads);
		return config;
	}

	/**
	 * Sends the records, runs the job until the writer has published aCount records, stops the
	 * reader and returns what was published.
	 */
	private static List<String> runJob(DataProcessConfig aConfig, List<String> aRecords, int aCount) throws Exception {
		// The suffix joins MaxThreads and nanoTime, such as "1_123456", and the topic, group and
		// output names are built from it.
		String run = aConfig.getInputMap().get("MaxThreads") + "_" + System.nanoTime();
		aConfig.getInputMap().put("TopicName", "Orders_" + run);
		aConfig.getInputMap().put("GroupId", "KafkaOrders_" + run);
		aConfig.getOutputMap().put("OutputTable", "OrderItems_" + run);

		KafkaProducerBase producer = new KafkaProducerBase();
		producer.init("Orders_" + run);
		for (String record : aRecords)
			producer.sendMessage(record);

		// runProcess polls until it is stopped, so it runs on its own thread.
		Thread reader = new Thread(() -> {
			try {
				new DataProcess().runProcess(aConfig, aConfig.getTemplate());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.start();
		List<String> published = new ArrayList<String>();
		try (KafkaConsumer<Long, String> consumer = new KafkaConsumer<Long, String>(
				KafkaUtil.getConsumerProperties("OrderItems_" + run))) {
			consumer.subscribe(Collections.singletonList("OrderItems_" + run));
			// After 30 seconds the loop returns whatever has arrived, and the caller's comparison
			// then fails on a short list.
			long end = System.currentTimeMillis() + 30000;
			while (published.size() < aCount && System.currentTimeMillis() < end) {
				for (ConsumerRecord<Long, String> record : consumer.poll(Duration.ofMillis(500)))
					published.add(record.value());
			}
		}
		// The reader polls until it is stopped; an interrupt ends its poll.
		reader.interrupt();
		reader.join(10000);
		// A live thread here means the interrupt did not stop the job.
		assertFalse(reader.isAlive());
		return published;
	}
}
