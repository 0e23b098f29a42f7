/*
 * Handles one Kafka record delivered as a KafkaMessage. It logs the record's key, value,
 * partition, offset, topic, headers and timestamp, then turns the payload into a single page of
 * rows. It then runs the template and DataProcess carried in the message through this instance's
 * own DataProcessEngine. Failures set error code 1 and the exception text on the message, and the
 * same message is always returned.
 */
package com.cs.software.engine.kafka.dataflow.services;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.DataFlowServiceBase;
import com.cs.software.engine.KafkaMessage;
import com.cs.software.engine.dataprocess.DataProcess;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessTemplateIntf;

import java.util.ArrayList;
import java.util.List;

public class KafkaService extends DataFlowServiceBase
{

	private static final long serialVersionUID = -6340372261491827961L;

	/**
	 * Each instance owns its engine and page buffers, and cloneService builds a new instance, so
	 * copies never share them.
	 */
	protected DataProcessEngine engine;

	protected List<List<String>> pageList;

	protected List<String> pages;

	public KafkaService()
	{
		engine = new DataProcessEngine();
		pageList = new ArrayList<List<String>>();
		pages = new ArrayList<String>();
	}

	@Override
	public MessageIntf runService()
	{
		// pageList only grows through add below, so it is cleared first to keep rows from an
		// earlier record run by this instance out of the engine's data.
		pages.clear();
		pageList.clear();
		KafkaMessage msg = (KafkaMessage) getMessage();
		try
		{
			String threadName = Thread.currentThread().getName();
			System.out.println(threadName + " - Record Key: " + msg.getParam("__Record Key"));
			System.out.println(threadName + " - Record value: " + msg.getParam("__Payload"));
			System.out.println(threadName + " - Record partition: " + msg.getParam("__K Record Partition"));
			System.out.println(threadName + " - Record offset: " + msg.getParam("__K Record Offset"));
			System.out.println(threadName + " - Record Topic: " + msg.getParam("__K Record Topic"));
			System.out.println(threadName + " - Record Headers: " + msg.getParam("__K Record Headers"));
			System.out.println(threadName + " - Record Timestamp: " + msg.getParam("__K Record Timestamp"));
			// The reader puts the same template and DataProcess into every record it hands to the
			// pool, so several service instances can hold one template at once.
			DataProcessTemplateIntf template = (DataProcessTemplateIntf) msg.getParam("DataProcessTemplateIntf");
			DataProcess dataProcess = (DataProcess) msg.getParam("DataProcess");

			String val = (String) msg.getParam("__Payload");
			List<String> recordPages = new ArrayList<String>();
			List<String> pageRows = new ArrayList<String>();
			recordPages.add(val);
			// The payload forms a single page whose rows are its newline-separated lines, e.g.
			// "a\nb" gives rows "a" and "b". A null payload throws here and sets error code 1.
			String rows[] = val.split("\n");
			for (int i = 0; i<rows.length;i++)
			{
				pageRows.add(rows[i]);
			}

			pages = recordPages;
			pageList.add(pageRows);

			engine.setData(pages,  pageList);
			// The template's blocks hold the current page and line, so one record at a time runs on it.
			synchronized (template)
			{
				engine.processTemplate(template, dataProcess);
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

	@Override
	public ServicesIntf cloneService() throws Exception
	{
		return new KafkaService();
	}

}
