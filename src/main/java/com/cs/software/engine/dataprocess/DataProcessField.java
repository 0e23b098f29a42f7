package com.cs.software.engine.dataprocess;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a template block: where its value is found in the line (match), the functions
 * applied to it in order, its validation and how the writers name and check it.
 */
public class DataProcessField {

	/**
	 * The key of getFieldValue, through which functions and validations read this field.
	 */
	private String name;
	private String outputName;
	private String dataType;
	private String format;
	private boolean required;
	private boolean inactive;
	private String match;
	/**
	 * Applied in list order, each to the previous result. The setter never leaves this null.
	 */
	private List<String> functions = new ArrayList<String>();
	/**
	 * Validation string, e.g. "SQL(name"; the text after "(" names the template query.
	 */
	private String validation;

	public String getName() {
		return name;
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(String anOutputName) {
		this.outputName = anOutputName;
	}

	/**
	 * "DATE", "DECIMAL", "INTEGER", anything else is text.
	 */
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String aDataType) {
		this.dataType = aDataType;
	}

	/**
	 * Date format of the source text, may be empty.
	 */
	public String getFormat() {
		return format;
	}

	public void setFormat(String aFormat) {
		this.format = aFormat;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean aFlag) {
		this.required = aFlag;
	}

	public boolean isInactive() {
		return inactive;
	}

	public void setInactive(boolean aFlag) {
		this.inactive = aFlag;
	}

	/**
	 * Match string, e.g. "COLUMN(2" or "TOKEN(3", written without the closing ")".
	 */
	public String getMatch() {
		return match;
	}

	public void setMatch(String aMatch) {
		this.match = aMatch;
	}

	public List<String> getFunctions() {
		return functions;
	}

	public void setFunctions(List<String> aFunctions) {
		this.functions = (aFunctions == null) ? new ArrayList<String>() : aFunctions;
	}

	public String getValidation() {
		return validation;
	}

	public void setValidation(String aValidation) {
		this.validation = aValidation;
	}
}
