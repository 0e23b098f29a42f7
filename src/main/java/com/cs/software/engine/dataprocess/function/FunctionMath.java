package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessField;

import java.math.BigDecimal;
import java.math.MathContext;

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
	       	// The sign is the text before the first "::".
	       	String mapString = aFunction.substring(5); // bypass "MATH(" and spliting chars
	    	int pos = mapString.indexOf("::");
	    	if(pos >= 0) {
	    		String mathFunction = mapString.substring(0, pos);
	    		BigDecimal amt = new BigDecimal(0);
	    		pos += 2;
            	// The operand must be a plain number; an empty one, as in "+::", throws
            	// NumberFormatException.
            	if (pos <= mapString.length()) {amt = new BigDecimal(mapString.substring(pos));}
           	
		      	// get value based on function string: the value is the left operand
		      	BigDecimal bd = new BigDecimal(val);
		      	if (mathFunction.equals("+")) {
		      		bd = bd.add(amt);
		      	} else if (mathFunction.equals("-")) {
		      		bd = bd.subtract(amt);
		      	} else if (mathFunction.equals("*")) {
		      		bd = bd.multiply(amt);
		      	} else if (mathFunction.equals("/")) {
		      		// Division keeps 16 significant digits: 10/3 gives 3.333333333333333. Unknown
		      		// operators return the value through toPlainString, so "1E+3" becomes "1000".
		      		if(amt.signum() != 0) {bd = bd.divide(amt, MathContext.DECIMAL64);}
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
