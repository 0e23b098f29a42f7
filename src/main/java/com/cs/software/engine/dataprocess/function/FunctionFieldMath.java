package com.cs.software.engine.dataprocess.function;

import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.datastore.DatabaseQuery;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to do a math function between a field and a static value or database column
 * <p>
 * Used to do a FIELDMATH field manipulation.
 *
 */
public class FunctionFieldMath extends FunctionBase {
    /**
     * Error code reported by getDefError; the other function classes here return the same value.
     */
    private static final int DEF_ERROR_CODE = -9119; 
    
    protected List<Map<String,String>> calendarMapList;
    protected Map<String,List<Date>> holidayListMap;  // holiday dates per holiday calendar name
	protected String defaultHolidayCalendar;
	protected String defaultCalendar;
	
	protected String dataStorePoolName;
    
    @Override
    public String doFunction(String aValue, String aFunction, DataProcessField aField) throws Exception {
    	String val = aValue;
    	// A null value, or a function with no "::", comes back unchanged. The text after the
    	// prefix is split at the first "::": "+::5" gives sign "+" and operand "5".
    	if(val != null) {
	       	String mapString = aFunction.substring(10); // bypass "FIELDMATH("
	    	int pos = mapString.indexOf("::");
	    	if(pos >= 0) {
	    		String amtStr = "";
	    		String valStr = "";
	    		String mathFunction = mapString.substring(0, pos);
	    		pos += 2;
	    		valStr = val; // priorValue is the CURRENT value = VAL
	    		
            	// pos is at most the length here, so a trailing "::" yields an empty operand.
            	if (pos <= mapString.length()) {
            		amtStr = mapString.substring(pos);
            		// Only the operand goes through replaceValues; the prior value is used as
            		// given.
            		amtStr = replaceValues(amtStr, false);
            	}
		      
            	// get value based on function string, using the PRIOR value as a base
		      	val = doColumnMath(aField, valStr, mathFunction, amtStr);
	    	}
    	}
    	return val;
    }
    
    // the sign may carry a data type or a calendar modifier ("c" followed by an optional calendar name)
    @Override
    public String doColumnMath (DataProcessField aField, String aPriorValue, String aSign, String aValue) throws Exception {
        String answer = "";
        String calName = "";
	    String dataType = aField.getDataType();
	    String operator = aSign;
	    String opMod = "";
	    boolean useCalendar = false;
	    Map<Date,Date> calHolidaysMap = null;
	    List<Integer> calWorkdaysList = null;
	    
        // Sign forms: "+" keeps the field's data type, "+DECIMAL" overrides it, and "+cNAME" uses
        // business calendar NAME while keeping the field's type. Any override beginning with c or
        // C is read as a calendar modifier, so such a type cannot be given this way.
        if(aSign.length() > 1) {
        	dataType = aSign.substring(1);
        	opMod = aSign.substring(1,2);
        	if(opMod.equalsIgnoreCase("c")) {
        		useCalendar = true;
        		if(aSign.length() > 2) {
        			calName = aSign.substring(2, aSign.length());
        		} 
        		// the calendars are loaded from the engine's data store on first use
        		if (calendarMapList == null) {
        			calendarMapList = new ArrayList<Map<String,String>>();
        			holidayListMap = new HashMap<String,List<Date>>();
        			// dataProcessEngine must already be set by the first calendar call.
        			dataStorePoolName = dataProcessEngine.getDataStore().getDataStorePoolName();
        			loadCalendarData();
        		}
        		calHolidaysMap = getCalendarHolidays(calName);
        		calWorkdaysList = getCalendarWorkdays(calName);
        		dataType = aField.getDataType();
        	}  
            operator = aSign.substring(0,1);
         }
        
        // Type names match case-insensitively. Any type other than DATE, DECIMAL or INTEGER
        // concatenates the two strings and ignores the operator.
        if(dataType.equalsIgnoreCase("DATE")) {
		    Date dVal1 = null;
		    Date dVal2 = null;
		    Integer intVal = null;
		    String dateFormat = aField.getFormat();
		    
		    // the priorValue is examined first as the BASE date
		    if(dateFormat != null && !dateFormat.equals("")) {
		        dVal1 = dateUtil.getDate(aPriorValue, dateFormat);
		    } else {
		        dVal1 = dateUtil.getDate(aPriorValue);
		    }
		    // An operand that parses as an int, such as "5" or "-3", is a day count. Anything
		    // else, "5.0" included, is parsed as a date.
		    try {
		        intVal = new Integer(aValue);
		    } catch(NumberFormatException nfe) {
			    // if we get here, then the addend is a date (adding two dates is dumb, but subtracting a date is used
			    // for difference in days
			    if(dateFormat != null && !dateFormat.equals("")) {
			       dVal2 = dateUtil.getDate(aValue, dateFormat);
			    } else {
			       dVal2 = dateUtil.getDate(aValue);
			    }
			}

		    try {
		        // Only + and - apply to dates; other operators leave the answer empty.
		        if(operator.equals("+")) { 
		            if(intVal != null) { // then addend is an integer, so increment Date, val1 
		            	if (useCalendar) {
		                     answer = dateUtil.getDateOnlyString(dateUtil.addBusinessDays(dVal1, intVal,calHolidaysMap,calWorkdaysList));
		            	}  else {
		                    answer = dateUtil.getDateOnlyString(dateUtil.addDays(dVal1, intVal));
		            	} 
		            } else { // then addend is a date, subtract dates and return integer days difference
		            	// The later date is always passed first, so a date operand gives the same
		            	// count under + and -, in either order. The plain count is one more than
		            	// getDateDiffInDays returns; the business-day count gets no such addition.
		            	if(dVal1.compareTo(dVal2) > 0) {
		            		if (useCalendar) {
			                     answer = new Integer(dateUtil.getDateDiffInBusinessDays(dVal1,dVal2,calHolidaysMap,calWorkdaysList)).toString(); 
			            	}  else {
			                    answer = new Integer(dateUtil.getDateDiffInDays(dVal1,dVal2) + 1).toString();
			            	} 
		            	} else {
		            		if (useCalendar) {
			                     answer = new Integer(dateUtil.getDateDiffInBusinessDays(dVal2,dVal1,calHolidaysMap,calWorkdaysList)).toString();
			            	}  else {
			                    answer = new Integer(dateUtil.getDateDiffInDays(dVal2,dVal1) + 1).toString();
			            	} 		
		            	}
		            }
		        } else if(operator.equals("-")) { 
			        if(intVal != null) { // then addend is an integer, so decrement Date, val1
			        	if (useCalendar) {
			                // Subtracting a count adds its negation, so "-::5" equals "+::-5".
			                answer = dateUtil.getDateOnlyString(dateUtil.addBusinessDays(dVal1,intVal.intValue() * -1,calHolidaysMap,calWorkdaysList));
		            	}  else {
		                   answer = dateUtil.getDateOnlyString(dateUtil.addDays(dVal1,intVal.intValue() * -1));
		            	} 
			        } else { // then addend is a date, subtract dates and return integer days difference
			        	if(dVal1.compareTo(dVal2) > 0) {
		            		if (useCalendar) {
			                     answer = new Integer(dateUtil.getDateDiffInBusinessDays(dVal1,dVal2,calHolidaysMap,calWorkdaysList)).toString(); 
			            	}  else {
			                    answer = new Integer(dateUtil.getDateDiffInDays(dVal1,dVal2) + 1).toString();
			            	} 
		            	} else {
		            		if (useCalendar) {
			                     answer = new Integer(dateUtil.getDateDiffInBusinessDays(dVal2,dVal1,calHolidaysMap,calWorkdaysList)).toString();
			            	}  else {
			                    answer = new Integer(dateUtil.getDateDiffInDays(dVal2,dVal1) + 1).toString();
			            	} 		
		            	}
			        }
		        }
		    } catch(Exception e) {
		        // Any exception in the date arithmetic gives an empty answer instead of failing
		        // the field.
		        answer = "";
		    }
		    // the difference of two dates is a count of days, so it is not formatted as a date
		    skipDateFormat = (intVal == null);
	    } else if(dataType.equalsIgnoreCase("DECIMAL")) { //DECIMAL
	        // Both sides are trimmed, and a non-numeric side gives an empty answer. Dividing by
	        // zero or an unknown operator gives "0". Division keeps 16 significant digits, so 1/3
	        // gives 0.3333333333333333, and toPlainString never uses exponent notation.
	        try {
	        	BigDecimal decVal1 = new BigDecimal(aPriorValue.trim());
	        	BigDecimal decVal2 = new BigDecimal(aValue.trim());
	        	BigDecimal amt = new BigDecimal(0);
	        	
	            if(operator.equals("+")) {amt = decVal1.add(decVal2);}
	            else if(operator.equals("-")) {amt = decVal1.subtract(decVal2);}
	            else if(operator.equals("*")) {amt = decVal1.multiply(decVal2);}
	            else if(operator.equals("/") && decVal2.signum() != 0) {amt = decVal1.divide(decVal2, MathContext.DECIMAL64);}
	            answer = amt.toPlainString();
	        } catch(NumberFormatException nfe) {
	            answer = "";
	        }
	    } else if(dataType.equalsIgnoreCase("INTEGER")) {
	        try {
	            // Results outside the int range wrap around. Division truncates toward zero (7/2
	            // gives 3, -7/2 gives -3), and dividing by zero gives "0". An unknown operator
	            // gives an empty answer.
	            int intVal1 = new Integer(aPriorValue.trim()).intValue();
	            int intVal2 = new Integer(aValue.trim()).intValue();

	            if(operator.equals("+")) {answer = new Integer(intVal1 + intVal2).toString();}
	            else if(operator.equals("-")) {answer = new Integer(intVal1 - intVal2).toString();}
	            else if(operator.equals("*")) {answer = new Integer(intVal1 * intVal2).toString();}
	            else if(operator.equals("/")) { 
	                if(intVal2 != 0) {answer = new Integer(intVal1 / intVal2).toString();}
	                else {answer = "0";}
	            }
	        } catch(NumberFormatException nfe) {
	            answer = "";
	        }
		} else { 
			// crude assumption that anything else is a string and we'll concat them --- dangerous. it's best to specify the datatype
	    	answer = aPriorValue + aValue;
		}
	    
	    return answer;
    }
    
    
    /**
     * Resolution order is the named business calendar's linked holiday calendar, then the default
     * holiday calendar, then an empty map. The name is never looked up as a holiday calendar
     * itself. A new map is built on each call.
     */
    protected  Map<Date,Date> getCalendarHolidays(String aCalendarName) {
    	String calName = null;
    	List<Date> holidayList=null;
    	Map<Date,Date> holidayMap = new HashMap<Date,Date>();
    	Map<String, String> calMap = null;
    	
    	if(( aCalendarName == null ) || aCalendarName.equals("")) {
        	holidayList = holidayListMap.get(defaultHolidayCalendar);
        	if(holidayList == null) {
        		return holidayMap;
        	}
    	}
    	
    	// maybe the calendar name supplied is actually a calendar
    	if(holidayList == null) {
        	calMap = getCalendarMap(aCalendarName);
        	if(calMap != null) {
        	   calName = calMap.get("HOLCALENDARNAME"); // the linked holiday calendar
            	if(( calName != null ) && !calName.equals("")) {
                	holidayList = holidayListMap.get(calName);
            	}	
        	}
    	}
		if(holidayList == null) {
			holidayList = holidayListMap.get(defaultHolidayCalendar);
		} 
		if(holidayList == null) {return holidayMap;}

    	for(int i=0; i<holidayList.size(); i++ ) {
    		Date d = holidayList.get(i);
    		// Keys are the time-stripped dates from loadCalendarData, so lookups must use
    		// date-only values. Duplicate holidays collapse to one entry.
    		holidayMap.put(d,d); // puts in saved holidays for this calendar, as a key and value
    	}
    	
    	return holidayMap;
    }
	
    /**
     * Flags must equal "true" exactly. A found calendar with no business-day row gives an empty
     * list; a blank or unknown name gives Monday to Friday. The list is in Monday-to-Sunday order,
     * not numeric order.
     */
    protected List<Integer> getCalendarWorkdays(String aCalendarName) {
    	List<Integer> workdays = new ArrayList<Integer>(); // days of the week, 1=Sunday through 7 = Saturday (Java conventions)
    	Map<String, String> calMap = null;
    	
    	calMap = getCalendarMap(aCalendarName); // null if the name is blank or not found
    	if(calMap != null) {
    	   String dayset = calMap.get("MONDAY");
    	   if((dayset != null) && (dayset.equals("true"))) {workdays.add(Calendar.MONDAY);}
    	   
    	   dayset = calMap.get("TUESDAY");
    	   if((dayset != null) && (dayset.equals("true"))) {workdays.add(Calendar.TUESDAY);}
    	   
    	   dayset = calMap.get("WEDNESDAY");
    	   if((dayset != null) && (dayset.equals("true"))) {workdays.add(Calendar.WEDNESDAY);}
    	   
    	   dayset = calMap.get("THURSDAY");
    	   if((dayset != null) && (dayset.equals("true"))) {workdays.add(Calendar.THURSDAY);}
    	   
    	   dayset = calMap.get("FRIDAY");
    	   if((dayset != null) && (dayset.equals("true"))) {workdays.add(Calendar.FRIDAY);}
    	   
    	   dayset = calMap.get("SATURDAY");
    	   if((dayset != null) && (dayset.equals("true"))) {workdays.add(Calendar.SATURDAY);}
    	   
    	   dayset = calMap.get("SUNDAY");
    	   if((dayset != null) && (dayset.equals("true"))) {workdays.add(Calendar.SUNDAY);}
    	} else {
    		// no calendar found, default to a Monday through Friday work week
    		workdays.add(Calendar.MONDAY);workdays.add(Calendar.TUESDAY); workdays.add(Calendar.WEDNESDAY); workdays.add(Calendar.THURSDAY); workdays.add(Calendar.FRIDAY);
    	}
    	return workdays;
    }
    
    
    /**
     * Exact, case-sensitive match on CALENDARNAME, and with duplicate names the first loaded wins.
     * loadCalendarData must have run first.
     */
    protected Map<String,String> getCalendarMap(String aCalendarName) {
    	Map<String,String> calMap = null;
    	boolean calFound = false;
    	
    	if(( aCalendarName != null ) && !aCalendarName.equals("")) {
        	for(int i=0; i<calendarMapList.size(); i++) {
        		calMap = calendarMapList.get(i);
        		String calName = calMap.get("CALENDARNAME");
        		if(aCalendarName.equals(calName)) {calFound=true; break;}
        	}
        	if(!calFound) {return null;}
        	
    	} else {return null;}      	
    	
    	return calMap;
    }

    // loads the holiday calendars and the business day calendars from the database
    protected void loadCalendarData() throws Exception {

    	// Both defaults stay null when their query returns no rows.
    	defaultHolidayCalendar = null;
    	defaultCalendar = null;
    	String currHolCalName = "";
    	List<Date> holidayList = null;
    	String holRefName = "LoadHolidayMapDates";
    	// The inner join leaves holiday calendars without holidays out of holidayListMap, so
    	// naming one falls back to the default. The loop needs each calendar's rows together: a
    	// name seen again later would replace its earlier list.
    	String holSqlStr = "SELECT HC.BSSHOLIDAYCALENDARID, HC.CALENDARNAME, HC.DEFAULTSELECTION, H.HOLIDAY "
    			+ " FROM BSS_UTIL_HOLIDAYCALENDAR HC "
    			+ " INNER JOIN BSS_UTIL_HOLIDAY H ON HC.BSSHOLIDAYCALENDARID = H.BSSHOLIDAYCALENDARID"
    			+ " ORDER BY HC.CALENDARNAME"; // the rows of each calendar together
    	
    	DatabaseQuery dbq = new DatabaseQuery(dataStorePoolName);
    	DataView dvHol = null;
    	dbq.doQuery(holRefName, holSqlStr);
    	dvHol = dbq.getDataView(holRefName);
    	
    	for(int i=0; i<dvHol.getRowCount(); i++) {
    		String holCalName = dvHol.getFieldStr(i,"CALENDARNAME");
    		// The first calendar read is the default unless a row is flagged. With several
    		// flagged, the last one wins.
    		if(i == 0) {
    			currHolCalName = holCalName;
    			defaultHolidayCalendar = holCalName;
    			holidayList = new ArrayList<Date>();
    		} else if(!currHolCalName.equals(holCalName)) { // add stored calendar holidays to the Holiday list map
    			holidayListMap.put(currHolCalName, holidayList);
    			currHolCalName = holCalName; // reset and continue!
        		holidayList = new ArrayList<Date>();
    		}
    		// the calendar flagged as the default replaces the first one read
    		if("true".equals(dvHol.getFieldStr(i,"DEFAULTSELECTION"))) {defaultHolidayCalendar = holCalName;}
			Date d = (Date)dvHol.getField(i, "HOLIDAY");
			// Rows with a null HOLIDAY add nothing but still mark the calendar as present.
			if(d != null) {
			   Date shortDate = dateUtil.getDateOnly(d); // strip the time part
			   holidayList.add(shortDate);
			}
			// No row follows the last group, so it is stored here.
			if(i == (dvHol.getRowCount() -1)) { // store the holidays of the last calendar
				holidayListMap.put(currHolCalName, holidayList);
			}
    	}
    	
    	dvHol.clearTableData();
    	
    	// now let's do the calendar and day of week values here
    	String calRefName = "LoadCalendarDateInfo";
    	// Left joins keep calendars with no business days or no holiday calendar. Their missing
    	// fields are stored as getFieldStr returns them.
    	String calSqlStr = "SELECT C.BSSCALENDARID, C.CALENDARNAME, C.DEFAULTSELECTION, C.BSSHOLIDAYCALENDARID, HC.CALENDARNAME AS HOLCALENDARNAME, "
    			+ " B.MONDAY, B.TUESDAY, B.WEDNESDAY, B.THURSDAY, B.FRIDAY, B.SATURDAY, B.SUNDAY"
    			+ " FROM BSS_UTIL_CALENDAR C "
    			+ " LEFT OUTER JOIN BSS_UTIL_BUSINESSDAYS B ON C.BSSBUSINESSDAYSID = B.BSSBUSINESSDAYSID "
    			+ " LEFT OUTER JOIN  BSS_UTIL_HOLIDAYCALENDAR HC ON C.BSSHOLIDAYCALENDARID = HC.BSSHOLIDAYCALENDARID "
    			+ " ORDER BY C.BSSCALENDARID ";
    	
    	dbq.doQuery(calRefName, calSqlStr);
    	DataView dvCal = dbq.getDataView(calRefName);

    	for(int j=0; j<dvCal.getRowCount(); j++) {
    		Map<String,String> calendarMap = new HashMap<String, String>();
    		String calName = dvCal.getFieldStr(j,"CALENDARNAME");
    		// As with holidays, the first row by id is the default unless flagged, and the last
    		// flagged row wins.
    		if(j == 0) {defaultCalendar = calName;}
    		if("true".equals(dvCal.getFieldStr(j,"DEFAULTSELECTION"))) {defaultCalendar = calName;}
    		calendarMap.put("CALENDARNAME", calName);
    		calendarMap.put("HOLCALENDARNAME", dvCal.getFieldStr(j,"HOLCALENDARNAME"));
    		calendarMap.put("MONDAY", dvCal.getFieldStr(j,"MONDAY"));
    		calendarMap.put("TUESDAY", dvCal.getFieldStr(j,"TUESDAY"));
    		calendarMap.put("WEDNESDAY", dvCal.getFieldStr(j,"WEDNESDAY"));
    		calendarMap.put("THURSDAY", dvCal.getFieldStr(j,"THURSDAY"));
    		calendarMap.put("FRIDAY", dvCal.getFieldStr(j,"FRIDAY"));
    		calendarMap.put("SATURDAY", dvCal.getFieldStr(j,"SATURDAY"));
    		calendarMap.put("SUNDAY", dvCal.getFieldStr(j,"SUNDAY"));
    		calendarMapList.add(calendarMap);
    	}  
    	dvCal.clearTableData();
    	
    }
    
    @Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
