/*
 * Produces a date-only string for the current date, optionally shifted by a number of days taken
 * from the function text.
 */
package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.util.DateUtil;

import java.util.Date;

public class FunctionToday extends FunctionBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public String doFunction(String aValue, String aFunction, DataProcessField aField) throws Exception {
		String val = aValue;

		if (dateUtil == null) {
			dateUtil = new DateUtil();
		}

		// The base date comes from getCurrentDate in FunctionBase, given the value and field.
		Date today = getCurrentDate(aValue, aField);

		// Text after the sixth character is the shift: "+3" adds three days and "-2" subtracts
		// two. Any other first character keeps the default offset of one day.
		if (aFunction.length() > 6) {
			int offset = 1;
			String days = aFunction.substring(6);
			if (days.charAt(0) == '+') {
				days = days.substring(1);
				offset = new Integer(days).intValue();
			} else if (days.charAt(0) == '-') {
				days = days.substring(1);
				offset = new Integer(days).intValue() * -1;
			}

			today = dateUtil.addDays(today, offset);
		}

		val = dateUtil.getDateOnlyString(today);

		return val;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
