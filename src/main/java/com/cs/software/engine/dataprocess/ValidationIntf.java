package com.cs.software.engine.dataprocess;

/**
 * Checks a field's value; a false result is reported by the engine as a validation failure.
 */
public interface ValidationIntf {

	public void init(DataProcessConfigIntf aConfig, DataProcessEngine anEngine) throws Exception;

	/**
	 * aParms is the text after the first "(" of the validation string. It is only called with a
	 * non-empty value.
	 */
	public boolean doValidation(String aValue, DataProcessField aField, String aParms) throws Exception;

	public void shutdown() throws Exception;

	public int getDefError();
}
