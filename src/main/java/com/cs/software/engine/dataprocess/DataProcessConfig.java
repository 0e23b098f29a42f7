/*
 * Holds a job file's settings as Jackson fills them through the setters. DataProcess takes
 * ReaderClassName from the input map and WriterClassName from the output map, then passes the
 * template to runProcess.
 */
package com.cs.software.engine.dataprocess;

import java.util.HashMap;
import java.util.Map;

/**
 * The job file bound by Jackson: template name, input and output settings and the template.
 */
public class DataProcessConfig implements DataProcessConfigIntf {

	private String templateName;
	private Map<String, String> inputMap = new HashMap<String, String>();
	private Map<String, String> outputMap = new HashMap<String, String>();
	private DataProcessTemplate template;

	@Override
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String aTemplateName) {
		this.templateName = aTemplateName;
	}

	@Override
	public Map<String, String> getInputMap() {
		return inputMap;
	}

	/**
	 * Stores the map as given, so a null from the job file replaces the empty default.
	 */
	public void setInputMap(Map<String, String> anInputMap) {
		this.inputMap = anInputMap;
	}

	@Override
	public Map<String, String> getReaderMap() {
		// Returns the same map as getInputMap, so the reader settings and the input settings are
		// one map.
		return inputMap;
	}

	@Override
	public Map<String, String> getOutputMap() {
		return outputMap;
	}

	public void setOutputMap(Map<String, String> anOutputMap) {
		this.outputMap = anOutputMap;
	}

	public DataProcessTemplate getTemplate() {
		return template;
	}

	public void setTemplate(DataProcessTemplate aTemplate) {
		this.template = aTemplate;
	}
}
