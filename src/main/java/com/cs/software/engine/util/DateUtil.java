package com.cs.software.engine.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Date arithmetic and formats of the engine: calendar and business days, first and last day of a
 * month, quarter ("Q") or half year ("S"), and the date strings the readers and functions write.
 * A business day is a day of the week in the workday list (Calendar.DAY_OF_WEEK, 1=Sunday through
 * 7=Saturday; Monday to Friday when no list is given) that is not in the holiday map.
 */
public class DateUtil
  {
    private static final int DEF_ERROR_CODE     = -9119;
    private static final String DATE_ONLY       = "yyyy-MM-dd";
    private static final String DATE_TIME_23    = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String[] PARSE_FORMATS = {DATE_TIME_23, "yyyy-MM-dd HH:mm:ss", DATE_ONLY, "MM/dd/yyyy"};
    private static final int DATE_ONLY_STYLE    = -9999;

    public DateUtil()
      {
      }

    /**
     * Parses a date written in one of the forms yyyy-MM-dd HH:mm:ss.SSS, yyyy-MM-dd HH:mm:ss,
     * yyyy-MM-dd or MM/dd/yyyy.
     */
    public Date getDate(String aValue) throws ParseException
      {
        // The first form that reads the whole text wins; a null value throws NullPointerException
        // at trim.
        for (String format : PARSE_FORMATS)
          {
            Date date = parse(aValue.trim(), format);
            if (date != null)
              {
                return date;
              }
          }
        throw new ParseException("Unparseable date: " + aValue, 0);
      }

    /**
     * Parses a date written in the given SimpleDateFormat pattern.
     */
    public Date getDate(String aValue, String aFormat) throws ParseException
      {
        Date date = parse(aValue.trim(), aFormat);
        if (date == null)
          {
            throw new ParseException("Unparseable date: " + aValue + " format " + aFormat, 0);
          }
        return date;
      }

    private Date parse(String aValue, String aFormat)
      {
        // A new formatter each call, as SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(aFormat);
        // Strict, so 2024-02-30 fails rather than rolling over to March 1.
        formatter.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = formatter.parse(aValue, pos);
        // Text left over fails the form, e.g. "2024-01-05 10:00" is not taken as yyyy-MM-dd.
        return (pos.getIndex() == aValue.length()) ? date : null;
      }

    /** The date as yyyy-MM-dd. */
    public String getDateOnlyString(Date aDate)
      {
        return new SimpleDateFormat(DATE_ONLY).format(aDate);
      }

    /** The date and time as the 23 characters yyyy-MM-dd HH:mm:ss.SSS. */
    public String getDateTime23(Date aDate)
      {
        return new SimpleDateFormat(DATE_TIME_23).format(aDate);
      }

    /** The date at midnight, without its time part. */
    public Date getDateOnly(Date aDate)
      {
        return getCalendarDateOnly(aDate).getTime();
      }

    private Calendar getCalendarDateOnly(Date aDate)
      {
        // In the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
      }

    public Date addDays(Date aDate, int aDays)
      {
        // Rolls over months and years, e.g. January 31 plus 1 is February 1.
        return add(aDate, Calendar.DAY_OF_MONTH, aDays);
      }

    public Date addSeconds(Date aDate, int aSeconds)
      {
        return add(aDate, Calendar.SECOND, aSeconds);
      }

    private Date add(Date aDate, int aField, int anAmount)
      {
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        cal.add(aField, anAmount);
        return cal.getTime();
      }

    /**
     * Moves the date by a number of business days, forward or (when negative) back.
     */
    public Date addBusinessDays(Date aDate, int aDays, Map<Date, Date> aHolidays, List<Integer> aWorkdays)
      {
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        int step = (aDays < 0) ? -1 : 1;
        // The start day is never counted and its time of day is kept; 0 days returns the date
        // unchanged even on a weekend. Friday plus 1 with the default workdays is Monday.
        for (int left = Math.abs(aDays); left > 0;)
          {
            cal.add(Calendar.DAY_OF_MONTH, step);
            if (isBusinessDay(cal, aHolidays, aWorkdays))
              {
                left--;
              }
          }
        return cal.getTime();
      }

    /**
     * Days from the earlier to the later date, by their date parts.
     */
    public int getDateDiffInDays(Date aLater, Date anEarlier)
      {
        // Negative when aLater is before anEarlier; across a spring change 23 hours give 0.96
        // days, which rounds to 1.
        long millis = getDateOnly(aLater).getTime() - getDateOnly(anEarlier).getTime();
        // Rounded, as a day across a daylight saving change is an hour short or long.
        return (int)Math.round(millis / 86400000.0);
      }

    /**
     * Business days from the earlier to the later date, both days counted.
     */
    public int getDateDiffInBusinessDays(Date aLater, Date anEarlier, Map<Date, Date> aHolidays, List<Integer> aWorkdays)
      {
        // Monday to Friday of one week gives 5; the same day gives 1 on a business day; a later
        // date before the earlier gives 0.
        Calendar cal = getCalendarDateOnly(anEarlier);
        Date end = getDateOnly(aLater);
        int days = 0;
        while (!cal.getTime().after(end))
          {
            if (isBusinessDay(cal, aHolidays, aWorkdays))
              {
                days++;
              }
            cal.add(Calendar.DAY_OF_MONTH, 1);
          }
        return days;
      }

    private boolean isBusinessDay(Calendar aCal, Map<Date, Date> aHolidays, List<Integer> aWorkdays)
      {
        int day = aCal.get(Calendar.DAY_OF_WEEK);
        boolean workday = (aWorkdays == null || aWorkdays.isEmpty())
            ? (day != Calendar.SATURDAY && day != Calendar.SUNDAY) : aWorkdays.contains(day);
        // Holidays match by key at midnight in the default time zone, so keys must be dates
        // without a time part; the values are not read.
        return workday && (aHolidays == null || !aHolidays.containsKey(getDateOnly(aCal.getTime())));
      }

    public Date getFirstDayofMonth(Date aDate)
      {
        return getFirstDay(aDate, 1);
      }

    public Date getLastDayofMonth(Date aDate)
      {
        return getLastDay(aDate, 1);
      }

    /**
     * First day of the quarter ("Q") or half year ("S") of the date.
     */
    public Date getFirstDayofPeriod(Date aDate, String aPeriod)
      {
        return getFirstDay(aDate, getPeriodMonths(aPeriod));
      }

    /**
     * Last day of the quarter ("Q") or half year ("S") of the date.
     */
    public Date getLastDayofPeriod(Date aDate, String aPeriod)
      {
        return getLastDay(aDate, getPeriodMonths(aPeriod));
      }

    private int getPeriodMonths(String aPeriod)
      {
        if ("Q".equals(aPeriod))
          {
            return 3;
          }
        if ("S".equals(aPeriod))
          {
            return 6;
          }
        // A null period also throws.
        throw new IllegalArgumentException("Unknown period " + aPeriod);
      }

    private Date getFirstDay(Date aDate, int aMonths)
      {
        Calendar cal = getCalendarDateOnly(aDate);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // The month rounds down to the period start, e.g. August (month 7) with Q: 7 / 3 * 3 = 6,
        // July 1; with S: 7 / 6 * 6 = 6, also July 1.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / aMonths * aMonths);
        return cal.getTime();
      }

    private Date getLastDay(Date aDate, int aMonths)
      {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getFirstDay(aDate, aMonths));
        // One period on and a day back, e.g. August 2024 with Q: July 1, then October 1, then
        // September 30; the result is at midnight.
        cal.add(Calendar.MONTH, aMonths);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();
      }

    /**
     * The SimpleDateFormat pattern of a DateFormat style (FULL=0, LONG=1, MEDIUM=2, SHORT=3) for a
     * locale; a time style of -9999 gives the date only.
     */
    public String getDateTimeInstanceFormat(int aDateStyle, int aTimeStyle, Locale aLocale)
      {
        // -9999 lies outside the DateFormat styles, so it can mark the date-only case.
        DateFormat format = (aTimeStyle == DATE_ONLY_STYLE) ? DateFormat.getDateInstance(aDateStyle, aLocale)
            : DateFormat.getDateTimeInstance(aDateStyle, aTimeStyle, aLocale);
        return ((SimpleDateFormat)format).toPattern();
      }

    public int getDefError()
      {
        return DEF_ERROR_CODE;
      }
  }
