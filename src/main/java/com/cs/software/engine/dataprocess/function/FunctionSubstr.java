/*
 * Cuts a substring out of the field value using start and end positions taken from the function
 * text.
 */
package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessField;

public class FunctionSubstr extends FunctionBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public String doFunction(String aValue, String aFunction, DataProcessField aField) throws Exception {
		String val = aValue;
		if (val != null) {
			// After the first seven characters the text must read start::end: "2::5" on "abcdefg"
			// gives "cde" and "3::" gives "defg". Without "::" the value comes back unchanged.
			String mapString = aFunction.substring(7);
			int pos = mapString.indexOf("::");
			if (pos >= 0) {
				int start = new Integer(mapString.substring(0, pos)).intValue();
				int end = -1;
				pos = pos + 2;
				if (pos < mapString.length()) {
					end = new Integer(mapString.substring(pos)).intValue();
				}

				// An end of zero or less, or no end at all, keeps the rest of the value.
				if (end > 0) {
					val = val.substring(start, end);
				} else {
					val = val.substring(start);
				}
			}
		}

		return val;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
