package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.util.DateUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Default function that returns the value unchanged; subclasses override doFunction for a
 * function string ("KEYWORD(" + arguments) and read other fields through the engine.
 */
public class FunctionBase {
	private static final int DEF_ERROR_CODE = -9119;
	/**
	 * A word is a run of letters, digits or underscores.
	 */
	private static final Pattern WORD_PATTERN = Pattern.compile("\\w+");

	protected DataProcessConfigIntf dataProcessConfigIntf;
	protected DataProcessEngine dataProcessEngine;
	/**
	 * The engine clears this before every doFunction call.
	 */
	protected boolean skipDateFormat;
	protected DateUtil dateUtil = new DateUtil();

	public void init(DataProcessConfigIntf aConfig, DataProcessEngine anEngine) throws Exception {
		this.dataProcessConfigIntf = aConfig;
		this.dataProcessEngine = anEngine;
	}

	/**
	 * aFunction is the full function string. aValue is null when the field's match found nothing.
	 */
	public String doFunction(String aValue, String aFunction, DataProcessField aField) throws Exception {
		return aValue;
	}

	/**
	 * The default leaves the prior value unchanged.
	 */
	public String doColumnMath(DataProcessField aField, String aPriorValue, String aSign, String aValue) throws Exception {
		return aPriorValue;
	}

	/**
	 * Set when the function already gives a date-only string, so the engine does not format it again.
	 */
	public boolean isSkipDateFormat() {
		return skipDateFormat;
	}

	public void setSkipDateFormat(boolean aFlag) {
		this.skipDateFormat = aFlag;
	}

	/**
	 * The current value of the field named aStr, or aStr itself when no such field has a value.
	 */
	protected String getFunctionValue(String aStr) {
		// "Qty" gives Qty's value once set, and the text "Qty" before that.
		String val = dataProcessEngine.getFieldValue(aStr);
		if (val != null) {
			return val;
		}
		return aStr;
	}

	/**
	 * Replaces each word of aStr that names a field with a value by that value; with aQuoteText set
	 * (a JavaScript condition) a value that is not a number is put in single quotes.
	 */
	protected String replaceValues(String aStr, boolean aQuoteText) {
		if (aStr == null) {
			return aStr;
		}
		Matcher matcher = WORD_PATTERN.matcher(aStr);
		StringBuffer buf = new StringBuffer();
		while (matcher.find()) {
			String val = dataProcessEngine.getFieldValue(matcher.group());
			// Words that name no field with a value stay as they are.
			if (val == null) {
				continue;
			}
			// With Qty = 2 and Name = ab, "Qty > 1 && Name" becomes "2 > 1 && 'ab'".
			if (aQuoteText && !isNumber(val)) {
				val = "'" + val + "'";
			}
			// quoteReplacement keeps a "$" or "\" in a value literal.
			matcher.appendReplacement(buf, Matcher.quoteReplacement(val));
		}
		matcher.appendTail(buf);
		return buf.toString();
	}

	/**
	 * aValue read as a date, with the field's format when it has one; today when it does not parse.
	 */
	protected Date getCurrentDate(String aValue, DataProcessField aField) {
		Date date = null;
		if (aValue != null && !aValue.trim().isEmpty()) {
			try {
				String format = aField.getFormat();
				if (format != null && !format.isEmpty()) {
					date = dateUtil.getDate(aValue, format);
				} else {
					date = dateUtil.getDate(aValue);
				}
			} catch (Exception e) {
				// An unparsable value falls back to today, the same as an empty one.
				date = null;
			}
		}
		if (date == null) {
			date = new Date();
		}
		return date;
	}

	private boolean isNumber(String aValue) {
		try {
			// The value is trimmed first; "1e3" and "-0.5" count as numbers.
			new BigDecimal(aValue.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
