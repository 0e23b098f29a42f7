package com.cs.software.engine.kafka.dataprocess.reader;

import com.cs.software.api.MessageIntf;
import com.cs.software.engine.KafkaMessage;
import com.cs.software.engine.dataprocess.DataProcess;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessTemplateIntf;
import com.cs.software.engine.dataprocess.reader.DataProcessReaderBase;
import com.cs.software.engine.kafka.KafkaUtil;
import com.cs.software.engine.threadpool.PoolMgr;
import com.cs.software.engine.threadpool.ThreadMgr;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.InterruptException;

/**
 * Reader that consumes Kafka topics and feeds each record to the data process engine, either
 * inline or through a thread pool.
 */
public class DataProcessKafka extends DataProcessReaderBase
{

	private static final int DEF_ERROR_CODE = -9119;

	private static final String threadPoolName = "DataProcessKafka";

	private Map<String, String> inputMap;

	private KafkaConsumer<String, String> kafkaConsumer;

	protected DataProcessEngine engine;

	private PoolMgr poolManager;

	private String topicName;

	private String groupId;

	private int maxThreads;

	public DataProcessKafka()
	{
		fileToken = null;

	}

	public void openInput(DataProcessConfigIntf aConfig) throws Exception
	{
		dataProcessConfig = aConfig;
		inputMap = dataProcessConfig.getInputMap();
		// MinThreads and MaxThreads must be numeric strings; a missing or non-numeric value throws
		// before the consumer is created.
		int minThreads = (new Integer(inputMap.get("MinThreads"))).intValue();
		maxThreads = (new Integer(inputMap.get("MaxThreads"))).intValue();
		// A pool is set up only when more than one thread is allowed; otherwise records are
		// processed on the polling thread.
		if (maxThreads > 1)
		{
			String serviceClass = inputMap.get("ServiceClassName");
			ThreadMgr mgr = ThreadMgr.getInstance();
			mgr.setPoolMgr(threadPoolName, serviceClass, minThreads, maxThreads, Thread.NORM_PRIORITY);
			poolManager = mgr.getPoolMgr(threadPoolName);
		}
		// Create the consumer
		groupId = inputMap.get("GroupId");
		// Set the Topic Name
		topicName = inputMap.get("TopicName");

		List<String> topicList = new ArrayList<String>();

		// Make sure the topic name is in List form to be used in consumer create

		String[] topics = topicName.split(";");
		for (int i = 0; i < topics.length; i++)
		{
			topicList.add(topics[i]);
		}

		Properties configProperties = KafkaUtil.getConsumerProperties(groupId);

		kafkaConsumer = new KafkaConsumer<String, String>(configProperties);

		kafkaConsumer.subscribe(topicList);
	}

	@Override
	public void loadDataFile() throws Exception
	{
	}

	@Override
	public void processTemplate(DataProcessTemplateIntf aTemplate, DataProcess aDataProcess) throws Exception
	{
		try
		{
			// Polls until an exception ends the loop, which is thrown unless it is the interrupt
			// that stops the reader; the consumer is closed in the finally block on every way out.
			while (true)
			{
				pages.clear();
				pageList.clear();

				// Waits up to 100 seconds for records; an empty batch still reaches the commit
				// below.
				ConsumerRecords<String, String> records = kafkaConsumer.poll(Duration.ofSeconds(100));
				for (Iterator iterator = records.iterator(); iterator.hasNext();)
				{
					ConsumerRecord<String, String> record = (ConsumerRecord<String, String>) iterator.next();
					// Pooled mode copies the record fields into a KafkaMessage under the parameter
					// names that KafkaService reads.
					if (maxThreads > 1)
					{
						MessageIntf kfMsg = new KafkaMessage();
						kfMsg.setParam("__Record Key", record.key());
						kfMsg.setParam("__Payload", record.value());
						kfMsg.setParam("__K Record Partition", record.partition());
						kfMsg.setParam("__K Record Offset", record.offset());
						kfMsg.setParam("__K Record Topic", record.topic());
						kfMsg.setParam("__K Record Headers", record.headers());
						kfMsg.setParam("__K Record Timestamp", record.timestamp());

						kfMsg.setParam("DataProcessTemplateIntf", aTemplate);
						kfMsg.setParam("DataProcess", aDataProcess);
						// Hand-off is asynchronous, so the commit below waits until the pool has
						// run every record handed to it.
						poolManager.performWork(kfMsg);
					}
					else
					{
						// The engine is created lazily and then kept for every later record in
						// single-thread mode.
						if (engine == null)
						{
							engine = new DataProcessEngine();
						}
						String val = record.value();
						List<String> recordPages = new ArrayList<String>();
						List<String> pageRows = new ArrayList<String>();
						recordPages.add(val);
						// Same page and row split as in KafkaService: one page per record, one row
						// per line. The page list is emptied per record, as a poll may return
						// several records.
						String rows[] = val.split("\n");
						for (int i = 0; i<rows.length;i++)
						{
							pageRows.add(rows[i]);
						}

						pages = recordPages;
						pageList.clear();
						pageList.add(pageRows);

						engine.setData(pages,  pageList);
						engine.processTemplate(aTemplate, aDataProcess);
					}
				}
				while (maxThreads > 1 && poolManager.getTotalProcessed() < poolManager.getTotalMsgNumber())
				{
					Thread.sleep(10);
				}
				// Commits the offsets of this poll without waiting for the broker to acknowledge
				// them.
				kafkaConsumer.commitAsync();
			}
		}
		catch (Exception ex)
		{
			System.out.println("Exception caught " + ex.getMessage());
			if (!(ex instanceof InterruptException || ex instanceof InterruptedException))
				throw ex;
		}
		finally
		{
			kafkaConsumer.close();
			System.out.println("After closing KafkaConsumer");
		}
	}

	@Override
	public int getDefError()
	{
		return DEF_ERROR_CODE;
	}

}
