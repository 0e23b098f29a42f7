package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessField;

/**
 * Class to do an REPLACE function.
 * <p>
 * Used to do a REPLACE field manipulation.
 * <p>
 * Syntax: VALUE = REPLACE(find::replacewith) 
 *
 */
public class FunctionReplace extends FunctionBase {
	private static final int DEF_ERROR_CODE = -9119; 
		
	@Override
	public String doFunction(String aValue, String aFunction, DataProcessField aField) throws Exception {
    	String val = aValue;
    	
       	String mapString = aFunction.substring(8); // bypass "REPLACE(" and spliting chars
    	int pos = mapString.indexOf("::");
    	if(pos >= 0) {
    		// The split is at the first "::", so the find text cannot contain "::".
    		String in = mapString.substring(0, pos);
    		String out = mapString.substring(pos+2);
    		in = getFunctionValue(in);
    		out = getFunctionValue(out);
    		
    		// The find text is a regular expression and the replacement may use $ group
    		// references, so characters such as . or $ need escaping.
    		val = val.replaceAll(in, out);
    		
    	} else { // no replacement given, use the function argument as the value
    		val = mapString;  
    	}
    	
    	return val;
	}
	
	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
