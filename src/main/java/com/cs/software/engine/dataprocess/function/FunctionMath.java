package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessField;

import java.math.BigDecimal;

/**
 * Class to do an MATH function.
 * <p>
 * Used to do a MATH field manipulation.
 * <p>
 * Syntax: VALUE = MATH(+::1000) 
 *
 */
public class FunctionMath extends FunctionBase {
	private static final int DEF_ERROR_CODE = -9119; 
		
	@Override
	public String doFunction(String aValue, String aFunction, DataProcessField aField)  throws Exception {
    	String val = aValue;
    	
    	if(val != null) {
	       	String mapString = aFunction.substring(5); // bypass "MATH(" and spliting chars
	    	int pos = mapString.indexOf("::");
	    	if(pos >= 0) {
	    		String mathFunction = mapString.substring(0, pos);
	    		BigDecimal amt = new BigDecimal(0);
	    		pos += 2;
            	if (pos <= mapString.length()) {amt = new BigDecimal(mapString.substring(pos));}
           	
		      	// get value based on function string
		      	BigDecimal bd = new BigDecimal(val);
		      	if (mathFunction.equals("+")) {
		      		bd = new BigDecimal(amt.doubleValue() + bd.doubleValue());
		      	} else if (mathFunction.equals("-")) {
		      		bd = new BigDecimal(amt.doubleValue() - bd.doubleValue());
		      	} else if (mathFunction.equals("*")) {
		      		bd = new BigDecimal(amt.doubleValue() * bd.doubleValue());
		      	} else if (mathFunction.equals("/")) {
		      		if(bd.doubleValue() != 0.0) {bd = new BigDecimal(amt.doubleValue() / bd.doubleValue());}
		      		else {bd = new BigDecimal(0);}
		      	}
		      	val = bd.toPlainString();
	    	}
    	}
    	
    	return val;
	}
	
	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
