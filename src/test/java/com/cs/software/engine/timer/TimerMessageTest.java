/*
 * Round-trips a TimerMessage through its CSV text: toString writes it and setCSVStr on an empty
 * message reads it back into an equal text. Class name, user id, end date, interval and params
 * survive commas, quotes, a newline and an empty value. The Long param returns as the String "12",
 * and the unset job identifier stays null.
 */
package com.cs.software.engine.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.Test;

public class TimerMessageTest
{
    @Test
    public void csvLineReadsBackWithQuotesCommasAndNulls()
    {
        TimerMessage msg = new TimerMessage("Data Flow", "a.Task", 7L);
        msg.setStartDate(new Date(1000L));
        msg.setEndDate(new Date(61000L));
        msg.setRepeatInterval(250L);
        msg.setParam("__Firm ID", 12L);
        // Both the key and the value hold a comma and quotes, and the value also holds a newline,
        // so the CSV writer must quote and escape them for the reader to split fields correctly.
        msg.setParam("Text, \"quoted\"", "line\none, \"two\"");
        msg.setParam("Empty", "");

        TimerMessage back = new TimerMessage();
        back.setCSVStr(msg.toString());

        assertEquals(msg.toString(), back.toString());
        assertEquals("a.Task", back.getClassName());
        assertEquals(7L, back.getUserId());
        assertEquals(new Date(61000L), back.getEndDate());
        assertEquals(250L, back.getRepeatInterval());
        assertNull(back.getJobIdentifier());
        assertEquals("12", back.getParam("__Firm ID"));
        assertEquals("line\none, \"two\"", back.getParam("Text, \"quoted\""));
        assertEquals("", back.getParam("Empty"));
    }
}
