package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessField;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 *  Class to do an IF THEN function against another SOURCE FIELD DATA VALUE, FIELD CONSTANT, or STATIC value.
 * <p>
 * Used to do an IFTHEN field manipulation.
 *
 */
public class FunctionIfThen extends FunctionBase {
	private static final int DEF_ERROR_CODE = -9119; 

	@Override
	public String doFunction(String aValue, String aFunction,
			DataProcessField aField) throws Exception {
        String val = aValue;
		String ifStr = "";
		String thenStr = "";
		String elseStr = "";
		// syntax: condition::then::else, using lt, gt, and, or as operators in the condition
    	// e.g. A_TEST_COLUMN lt 5::yes::no
    	
		String mapString = aFunction.substring(7); // bypass "IFTHEN("
		
    	int pos = mapString.indexOf("::"); // the double pos
    	if(pos >= 0) {
    		ifStr = mapString.substring(0,pos); // the ifStr component
    		ifStr = getFunctionValue(ifStr);
    		thenStr = mapString.substring(pos+2);  // the then component, possibly followed by the else component
    		
    		// The whole then::else remainder is resolved once, then each part again after the
    		// split.
    		thenStr = getFunctionValue(thenStr);
    		int pos2 = thenStr.indexOf("::"); // the second double pos
    		// "cond::::no" gives an empty then value.
    		if(pos2 == 0) { // then thenstr is blank
    			elseStr = thenStr.substring(pos2+2);
    			elseStr = getFunctionValue(elseStr);
    			thenStr = "";
    			
    		} else if(pos2 > 0) {
        		elseStr = thenStr.substring(pos2+2);
        		thenStr = thenStr.substring(0, pos2);
    			thenStr = getFunctionValue(thenStr); // return the dynamic field value if applicable
        		elseStr = getFunctionValue(elseStr); // idem - thenStr, elseStr
    		} else { // just a then string but no else
    			elseStr = "";
    			thenStr = getFunctionValue(thenStr);
    		}
    		
    	} else { // no then/else given, return the result of the condition
    		// With no "::", the condition's own result is returned, e.g. "true" or "false".
    		ifStr = mapString;
    		thenStr = "true";
    		elseStr = "false"; 
    	}
    	
    	try {
    		// Only whole lowercase words are translated, so "order" or "AND" stay as written.
    		ifStr = ifStr.replaceAll("\\band\\b", "&&"); // whole words only
    		ifStr = ifStr.replaceAll("\\bgt\\b", ">");
    		ifStr = ifStr.replaceAll("\\blt\\b", "<");
    		ifStr = ifStr.replaceAll("\\bor\\b", "||");
    		
    	} catch(Exception e) {System.out.println("replace exception: " + e.getMessage());}
    	
    	// The condition uses replaceValues with true, the results with false.
    	ifStr = replaceValues(ifStr, true);
    	thenStr = replaceValues(thenStr, false);
    	elseStr = replaceValues(elseStr, false);
    	
        try {
		    // A new engine is made per call, so no script state carries between fields.
		    ScriptEngineManager manager = new ScriptEngineManager();		
		    ScriptEngine engine = manager.getEngineByName("JavaScript");
		    Object result = null;
		    result = engine.eval(ifStr);		    
		    val = result.toString();
		    // A non-Boolean result, such as a number, is returned as its string form, ignoring
		    // then and else.
		    if(result instanceof Boolean) {
		        if((Boolean)result) {val = thenStr;} 
		        else {val = elseStr;}
		    } else { // not a boolean condition, return the evaluated result
		    	val = result.toString();
		    }
        } catch (Exception e) {
        	// evaluation failed (no script engine, a bad condition or a null result): the field fails
        	throw new Exception("IFTHEN condition " + ifStr + " cannot be evaluated: " + e, e);
		}
    
	    return val;
	}
	
	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
