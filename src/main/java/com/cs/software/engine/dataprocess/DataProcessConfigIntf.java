package com.cs.software.engine.dataprocess;

import java.util.Map;

/**
 * Configuration of one data process job: the reader's input settings, the writer's output
 * settings and the template name.
 */
public interface DataProcessConfigIntf {

	/**
	 * The reader's input settings, read by key: InputFileName, LimitRows, CloudTag and Bucket.
	 */
	public Map<String, String> getInputMap();

	/**
	 * The reader's settings; the same map as getInputMap.
	 */
	public Map<String, String> getReaderMap();

	/**
	 * The writer's output settings.
	 */
	public Map<String, String> getOutputMap();

	public String getTemplateName();
}
