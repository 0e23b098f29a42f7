/*
 * Writes processed template data to Kafka. openOutput takes the topic from the OutputTable setting
 * and creates a producer. processBlockDetail evaluates each active field of a block into a
 * name-to-value map and runs the sub-blocks only when no field failed. When the block is named
 * Kafka, it sends the map's text to the topic. closeOutput closes the producer.
 */
package com.cs.software.engine.kafka.dataprocess.writer;

import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.DataProcessWriterIntf;
import com.cs.software.engine.kafka.KafkaUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessKafka implements DataProcessWriterIntf
{

	private static Logger cat = LoggerFactory.getLogger(DataProcessKafka.class.getName());

	private Producer<String, String> producer;

	protected Map<String, String> outputMap;

	protected String outputType;

	protected String topicName;

	public DataProcessKafka()
	{
	}

	public void openOutput(DataProcessConfigIntf aConfig) throws Exception
	{
		outputMap = aConfig.getOutputMap();
		outputType = outputMap.get("OutputType");

		topicName = outputMap.get("OutputTable");

		Properties configProperties = KafkaUtil.getProducerProperties();
		producer =  new KafkaProducer<String, String>(configProperties);

	}

	public void processBlockDetail(DataProcessEngine anEngine, DataProcessBlock aBlock, int aCount) throws Exception
	{
		Map<String, Object> dataMap = new HashMap<String, Object>();
		String name = aBlock.getName();
		// cb is the block's stored count plus one, or 1 when the engine has none yet. It is saved
		// back only when no field failed.
		Integer cb = anEngine.getCountBlockMap(name);
		if (cb == null)
			cb = new Integer(1);
		else
			cb = new Integer(cb + 1);
		List<DataProcessField> fields = aBlock.getFields();
		StringBuffer errorBuf = new StringBuffer();
		int size = fields.size();
		for (int i = 0; i < size; i++)
		{
			anEngine.setSkipDateFormat(false);
			DataProcessField field = fields.get(i);
			if (!field.isInactive())
			{
				// The engine's error code is reset before each field, so the check below sees only
				// this field's result.
				anEngine.setErrorCode(0);
				String val = anEngine.processField(aBlock, field);
				dataMap.put(field.getName(), val);
				int errorCode = anEngine.getErrorCode();
				if (errorCode > 0)
				{
					// A failing field's value moves to the name with an _ERR suffix, for example
					// Amount becomes Amount_ERR. The field's name is also added to the error text.
					dataMap.remove(field.getName());
					dataMap.put(field.getName() + "_ERR", val);
					errorBuf.append(" ");
					errorBuf.append(field.getName());
					if (errorCode == DataProcessEngine.VALIDATION_ERROR_CODE)
					{
						errorBuf.append("=\"Validation failure\"");
					}
					else
					{
						errorBuf.append("=\"Field level failure\"");
					}
				}
				else
				{
					// A null or empty value with no field error fails only for a required field.
					// That case sets engine error code 100 and adds to the error text, but the
					// value stays in the map.
					if ((val == null) || (val.equals("")))
						if (field.isRequired() == true)
						{
							anEngine.setErrorCode(100);
							errorBuf.append(" ");
							errorBuf.append(field.getName());
							errorBuf.append("=\"Is Required\"");
						}
				}
			}
		}
		if (errorBuf.length() > 0)
		{
			cat.error("Error processing Data capture template: " + errorBuf.toString());
		}
		else
		{
			anEngine.updateCountBlockMap(name, cb);
		}
		List<DataProcessBlock> subBlocks = aBlock.getBlocks();
		size = subBlocks.size();
		int subCount = aCount + 1;
		if (errorBuf.length() == 0)
		{
			for (int i = 0; i < size; i++)
			{
				DataProcessBlock block = subBlocks.get(i);
				block.resetDupValues();
				if (!block.isInactive())
				{
					// Sub-blocks run one level deeper than this block. They also take this block's
					// page and line as their own when marked to use the parent line.
					block.setParentCurrentLine(aBlock.getCurrentLine());
					if (block.isUseParentLine())
					{
						block.setCurrentLine(aBlock.getCurrentLine());
						block.setCurrentPage(aBlock.getCurrentPage());
					}
					anEngine.processBlock(block, subCount);
				}
			}
		}
		if (errorBuf.length() > 0)
			writeOutput("-->\n");
		// Only a block named Kafka, in any letter case, sends a record with no key and the map's
		// toString as value, such as {Id=7}. It sends even when fields failed.
		if (aBlock.getName().equalsIgnoreCase("Kafka"))
		{
			ProducerRecord<String, String> rec = new ProducerRecord<String, String>(topicName, dataMap.toString());
			producer.send(rec);
		}
	}

	public void writeHeaderOutput() throws Exception
	{
	}

	public void writeOutput(String anOutputString) throws Exception
	{
	}

	public void closeOutput() throws Exception
	{
		 if (producer != null) {
	            producer.close();
	     }
		System.out.println("Conversion to Kafka Messages is Complete");
	}
}
