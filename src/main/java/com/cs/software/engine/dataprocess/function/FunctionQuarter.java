package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.util.DateUtil;

import java.util.Date;

/**
 * Class to do get the first/last day of the Quarter function.
 * <p>
 * Used to do a QUARTER field manipulation.
 * <p>
 * Syntax: VALUE = QUARTER(FIRSTDAY) 
 *         VALUE = QUARTER(LASTDAY) 

 */

public class FunctionQuarter extends FunctionBase {
	private static final int DEF_ERROR_CODE = -9119; 
	
	@Override
	public String doFunction(String aValue, String aFunction, DataProcessField aField) throws Exception {
		String val = aValue;
		if (dateUtil == null) {
		   dateUtil = new DateUtil();
		}
		Date today = getCurrentDate(aValue, aField);
		// Needs text after the 8-character "QUARTER(", and the type must be exactly FIRSTDAY or
		// LASTDAY.
		if (aFunction.length() > 8) {
			Date d = null;
			String type = aFunction.substring(8);
			if (type.equals("FIRSTDAY")) {d = dateUtil.getFirstDayofPeriod(today, "Q");
			} else if (type.equals("LASTDAY")) {d = dateUtil.getLastDayofPeriod(today, "Q");}
			// An unknown type returns the value unchanged and leaves skipDateFormat as it was.
			if (d != null) {val = dateUtil.getDateOnlyString(d); skipDateFormat = true;}
		}
		return val;
	}
	
	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
