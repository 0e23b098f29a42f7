/*
 * Checks DateUtil. It parses several text formats and prints a 23-character timestamp or a
 * date-only string. It adds days and seconds, and counts and adds business days, skipping
 * weekends, dates in a holiday map and, optionally, days outside a list of working weekdays. It
 * also finds the bounds of months, quarters ("Q") and half-years ("S").
 */
package com.cs.software.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DateUtilTest
{
    private final DateUtil dateUtil = new DateUtil();

    @Test
    void parsesAndFormatsDates() throws Exception
    {
        Date date = dateUtil.getDate("2024-02-28 13:45:10.250");
        // getDateTime23 prints yyyy-MM-dd HH:mm:ss.SSS, which keeps the milliseconds and is
        // exactly 23 characters long.
        assertEquals("2024-02-28 13:45:10.250", dateUtil.getDateTime23(date));
        assertEquals("2024-02-28 00:00:00.000", dateUtil.getDateTime23(dateUtil.getDateOnly(date)));
        // The slash form is read month first, so 03/01/2024 is March 1.
        assertEquals("2024-03-01", dateUtil.getDateOnlyString(dateUtil.getDate("03/01/2024")));
        assertEquals("2024-12-31", dateUtil.getDateOnlyString(dateUtil.getDate("31.12.2024", "dd.MM.yyyy")));
        // February 30 must be rejected rather than rolled over into March, so the parsing is
        // strict.
        assertThrows(ParseException.class, () -> dateUtil.getDate("2024-02-30"));
        assertEquals("2024-02-28 13:46:10.250", dateUtil.getDateTime23(dateUtil.addSeconds(date, 60)));
        // Date style 3 for Locale.US gives the short pattern M/d/yy, with no time part.
        assertEquals("M/d/yy", dateUtil.getDateTimeInstanceFormat(3, -9999, Locale.US));
    }

    @Test
    void countsCalendarAndBusinessDays() throws Exception
    {
        Date friday = dateUtil.getDate("2024-03-01");
        Date monday = dateUtil.getDate("2024-03-04 18:00:00");
        Map<Date, Date> holidays = new HashMap<Date, Date>();
        Date holiday = dateUtil.getDate("2024-03-05");
        holidays.put(holiday, holiday);
        assertEquals("2024-02-28", dateUtil.getDateOnlyString(dateUtil.addDays(friday, -2)));
        // Monday 18:00 minus Friday midnight is 3 days and 18 hours, which counts as 3 whole days.
        assertEquals(3, dateUtil.getDateDiffInDays(monday, friday));
        // With no holidays and no weekday list, one business day after Friday skips the weekend
        // and lands on Monday the 4th.
        assertEquals("2024-03-04", dateUtil.getDateOnlyString(dateUtil.addBusinessDays(friday, 1, null, null)));
        // Two days: Monday the 4th, then Tuesday the 5th is a holiday, so the result is Wednesday
        // the 6th.
        assertEquals("2024-03-06", dateUtil.getDateOnlyString(dateUtil.addBusinessDays(friday, 2, holidays, null)));
        // Going back one business day from Monday lands on Friday the 1st.
        assertEquals("2024-03-01", dateUtil.getDateOnlyString(dateUtil.addBusinessDays(monday, -1, holidays, null)));
        // These follow java.util.Calendar's day numbers, where 2 is Monday and 7 is Saturday, so
        // Saturday becomes a working day and Friday plus one is Saturday the 2nd.
        List<Integer> sixDays = Arrays.asList(2, 3, 4, 5, 6, 7);
        assertEquals("2024-03-02", dateUtil.getDateOnlyString(dateUtil.addBusinessDays(friday, 1, null, sixDays)));
        assertEquals(2, dateUtil.getDateDiffInBusinessDays(monday, friday, holidays, null));
        // The two counts differ by one, the Saturday that the six-day week adds; the holiday on
        // the 5th lies outside the range.
        assertEquals(3, dateUtil.getDateDiffInBusinessDays(monday, friday, holidays, sixDays));
    }

    @Test
    void findsFirstAndLastDaysOfPeriods() throws Exception
    {
        Date date = dateUtil.getDate("2024-08-15 10:00:00");
        assertEquals("2024-08-01", dateUtil.getDateOnlyString(dateUtil.getFirstDayofMonth(date)));
        assertEquals("2024-08-31", dateUtil.getDateOnlyString(dateUtil.getLastDayofMonth(date)));
        // August falls in the third quarter, July to September, and in the second half-year, July
        // to December.
        assertEquals("2024-07-01", dateUtil.getDateOnlyString(dateUtil.getFirstDayofPeriod(date, "Q")));
        assertEquals("2024-09-30", dateUtil.getDateOnlyString(dateUtil.getLastDayofPeriod(date, "Q")));
        assertEquals("2024-07-01", dateUtil.getDateOnlyString(dateUtil.getFirstDayofPeriod(date, "S")));
        assertEquals("2024-12-31", dateUtil.getDateOnlyString(dateUtil.getLastDayofPeriod(date, "S")));
        // February 29 lies in the first half-year, which ends June 30.
        assertEquals("2024-06-30", dateUtil.getDateOnlyString(dateUtil.getLastDayofPeriod(dateUtil.getDate("2024-02-29"), "S")));
    }
}
