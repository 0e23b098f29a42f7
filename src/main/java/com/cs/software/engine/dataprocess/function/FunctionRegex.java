package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessField;

/**
 * Class to do an REGEX function.
 * <p>
 * Used to do a REGEX field manipulation.
 * <p>
 * Syntax: VALUE = REGEX(regular expression whose matches are removed from the value)
 *
 */
public class FunctionRegex extends FunctionBase {
	private static final int DEF_ERROR_CODE = -9119; 
		
	@Override
	public String doFunction(String aValue, String aFunction, DataProcessField aField) throws Exception {
		String val = aValue;
		
		try {
			// Everything after "REGEX(" is the pattern.
			String regexString = aFunction.substring(6); // bypass "REGEX(" and spliting chars
			// Every match is removed: pattern "[^0-9]" turns "A1-2" into "12".
			val = val.replaceAll(regexString, "");
			
	    	
		} catch (Exception e) {
			// The stack trace is printed even when the exception is rethrown.
			e.printStackTrace();
			// a value with no match stays null; an expression that does not compile fails the field
			if (val != null) {throw e;}
		}
		return val;
	}
	
	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
