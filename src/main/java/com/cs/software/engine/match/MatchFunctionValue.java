package com.cs.software.engine.match;

import com.cs.software.api.MatchFunctionIntf;

import java.math.BigDecimal;

/**
 * Decides a key by its value: the input equals the start value or, when an end value is given,
 * lies within the start and end values, both included. Values that are both numbers are compared
 * as numbers, others as text. The function of the key is not used.
 */
public class MatchFunctionValue implements MatchFunctionIntf {

	private static final int DEF_ERROR_CODE = -9119;

	public boolean runFunction(Object aInputData, Object aStartValue, String aFunction, String anEndValue) throws Exception{

		if(aInputData == null || aStartValue == null)
			return false;

		String input = aInputData.toString();
		// A null or empty end value means an exact match on the start value.
		if(anEndValue == null || anEndValue.isEmpty())
			return compare(input, aStartValue.toString()) == 0;

		// Each bound is compared on its own, so one bound may be compared as a number and the
		// other as text.
		return compare(input, aStartValue.toString()) >= 0 && compare(input, anEndValue) <= 0;
	}

	private int compare(String aValue, String aRuleValue){

		try{
			// Numbers are compared by value, trimmed, ignoring scale: " 1.0" equals "1", and "10"
			// is above "9".
			return new BigDecimal(aValue.trim()).compareTo(new BigDecimal(aRuleValue.trim()));
		}catch(NumberFormatException e){
			// Text is compared untrimmed and by character, so as text "10" sorts before "9".
			return aValue.compareTo(aRuleValue);
		}
	}

	public void shutdown(){

	}

	public int getDefError(){
		return DEF_ERROR_CODE;
	}
}
