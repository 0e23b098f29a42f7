package com.cs.software.engine.kafka.dataprocess.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cs.software.engine.dataprocess.DataProcess;
import com.cs.software.engine.dataprocess.DataProcessConfig;
import com.cs.software.engine.kafka.KafkaProducerBase;
import com.cs.software.engine.kafka.KafkaUtil;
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

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the sample job KafkaOrders against the broker on localhost:9092: records sent to its input
 * topic come out of the Kafka writer on its output topic, one field map per item line.
 */
public class DataProcessKafkaTest {

	@BeforeAll
	static void loadSchemaConfig() throws Exception {
		JSONUtil.setSchemaConfigFile(Files.readAllBytes(Paths.get("src/main/resources/SchemaConfig.json")));
	}

	@Test
	void inlineReaderPublishesTheItemsOfEachRecordOnce() throws Exception {
		// Several records per poll: each must reach the template once, as its own page of lines.
		JSONUtil.schemaConfigIntf.getKafkaMap().put("max.poll.records", "10");
		try {
			List<String> items = runJob("1", Arrays.asList("ORDER,1001\nITEM,A100,2,9.99\nITEM,B200,1,5.00",
					"ORDER,1002\nITEM,C300,4,1.25"), 3);
			assertEquals(Arrays.asList(item("A100", "2", "9.99"), item("B200", "1", "5.00"), item("C300", "4", "1.25")),
					items);
		} finally {
			JSONUtil.schemaConfigIntf.getKafkaMap().remove("max.poll.records");
		}
	}

	@Test
	void pooledReaderRunsEachRecordThroughKafkaService() throws Exception {
		// One line per record, as the pooled workers share the template's blocks.
		try {
			List<String> items = runJob("3", Arrays.asList("ITEM,D400,1,2.00", "ITEM,E500,2,3.00", "ITEM,F600,3,4.00"), 3);
			Collections.sort(items);
			assertEquals(Arrays.asList(item("D400", "1", "2.00"), item("E500", "2", "3.00"), item("F600", "3", "4.00")),
					items);
		} finally {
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

	/**
	 * Sends the records, runs the job with the given MaxThreads until the writer has published
	 * aCount records, stops the reader and returns what was published.
	 */
	private static List<String> runJob(String aMaxThreads, List<String> aRecords, int aCount) throws Exception {
		String run = aMaxThreads + "_" + System.nanoTime();
		DataProcessConfig config = (DataProcessConfig) JSONUtil.getObjectFromData(
				Files.readAllBytes(Paths.get("src/main/resources/dataprocess/KafkaOrders.json")), DataProcessConfig.class);
		config.getInputMap().put("MaxThreads", aMaxThreads);
		config.getInputMap().put("TopicName", "Orders_" + run);
		config.getInputMap().put("GroupId", "KafkaOrders_" + run);
		config.getOutputMap().put("OutputTable", "OrderItems_" + run);

		KafkaProducerBase producer = new KafkaProducerBase();
		producer.init("Orders_" + run);
		for (String record : aRecords)
			producer.sendMessage(record);

		Thread reader = new Thread(() -> {
			try {
				new DataProcess().runProcess(config, config.getTemplate());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		reader.start();
		List<String> published = new ArrayList<String>();
		try (KafkaConsumer<Long, String> consumer = new KafkaConsumer<Long, String>(
				KafkaUtil.getConsumerProperties("OrderItems_" + run))) {
			consumer.subscribe(Collections.singletonList("OrderItems_" + run));
			long end = System.currentTimeMillis() + 30000;
			while (published.size() < aCount && System.currentTimeMillis() < end) {
				for (ConsumerRecord<Long, String> record : consumer.poll(Duration.ofMillis(500)))
					published.add(record.value());
			}
		}
		// The reader polls until it is stopped; an interrupt ends its poll.
		reader.interrupt();
		reader.join(10000);
		assertFalse(reader.isAlive());
		return published;
	}
}
