package com.cs.software.engine.timer;

import com.cs.software.engine.DataFlowMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The job of one timer: the task class to run, the user, the start and end dates, the repeat
 * interval in ms (0 fires once), the data-flow job fields, the parameters and the id of the stored
 * timer. toString gives the CSV line that setCSVStr reads back.
 */
public class TimerMessage extends DataFlowMessage
{
    private static final long serialVersionUID = 1L;
    private static final int DEF_ERROR_CODE = -9119;
    /** The fixed fields of the CSV line; the parameters follow as name, value pairs. */
    private static final int FIXED_FIELDS = 11;

    private String timerCategory;
    private String className;
    private Long userId;
    private Date startDate;
    private Date endDate;
    private long repeatInterval;
    private String jobIdentifier;
    private Long jobType;
    private Long dataFlowQueueId;
    private String currentDataFlow;
    private Long timerId;

    public TimerMessage()
    {
    }

    /**
     * @param aTimerCategory - the kind of job, such as "Data Flow"
     * @param aClassName - the TimerTaskBase class that runs the job
     * @param anUserId - the user the timer is stored for
     */
    public TimerMessage(String aTimerCategory, String aClassName, Long anUserId)
    {
        timerCategory = aTimerCategory;
        className = aClassName;
        userId = anUserId;
    }

    public String getClassName()
    {
        return className;
    }

    public Long getUserId()
    {
        return userId;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public void setStartDate(Date aStartDate)
    {
        startDate = aStartDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public void setEndDate(Date anEndDate)
    {
        endDate = anEndDate;
    }

    public long getRepeatInterval()
    {
        return repeatInterval;
    }

    public void setRepeatInterval(long aRepeatInterval)
    {
        repeatInterval = aRepeatInterval;
    }

    public String getJobIdentifier()
    {
        return jobIdentifier;
    }

    public Long getJobType()
    {
        return jobType;
    }

    public Long getDataFlowQueueId()
    {
        return dataFlowQueueId;
    }

    public String getCurrentDataFlow()
    {
        return currentDataFlow;
    }

    public void setTimerId(Long aTimerId)
    {
        timerId = aTimerId;
    }

    /**
     * Reads back a line written by toString; the parameter values come back as strings. A null or
     * empty line changes nothing.
     */
    public void setCSVStr(String aCSVStr)
    {
        if (aCSVStr == null || aCSVStr.equals(""))  { return; }
        List<String> fields = parseCSV(aCSVStr);
        // A short line, such as one with only the category and class name, reads the missing fixed
        // fields as null instead of failing on get.
        while (fields.size() < FIXED_FIELDS)  { fields.add(null); }
        timerCategory = fields.get(0);
        className = fields.get(1);
        userId = toLong(fields.get(2));
        startDate = toDate(fields.get(3));
        endDate = toDate(fields.get(4));
        Long interval = toLong(fields.get(5));
        // An empty interval field reads as 0, so the timer fires once.
        repeatInterval = interval == null ? 0L : interval;
        jobIdentifier = fields.get(6);
        jobType = toLong(fields.get(7));
        dataFlowQueueId = toLong(fields.get(8));
        currentDataFlow = fields.get(9);
        timerId = toLong(fields.get(10));
        // Pairs start after the eleven fixed fields; a name left without a value at the end is
        // dropped.
        for (int i = FIXED_FIELDS; i + 1 < fields.size(); i += 2)
        {
            setParam(fields.get(i), fields.get(i + 1));
        }
    }

    /**
     * One CSV line: category, class name, user id, start and end dates (ms since 1970), repeat
     * interval, job identifier, job type, data-flow queue id, data flow, timer id, then each
     * parameter as name, value. A null is an empty field; a field holding a comma, a quote or a
     * line break is quoted, its quotes doubled.
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // Dates go out as ms since 1970 so toDate can read them back; the order here must match
        // the indexes setCSVStr reads.
        Object[] fixed = { timerCategory, className, userId,
            startDate == null ? null : startDate.getTime(), endDate == null ? null : endDate.getTime(),
            repeatInterval, jobIdentifier, jobType, dataFlowQueueId, currentDataFlow, timerId };
        for (int i = 0; i < fixed.length; i++)
        {
            if (i > 0)  { buf.append(','); }
            buf.append(toCSVField(fixed[i]));
        }
        // Parameters follow in the order the parameter map hands them out.
        for (Map.Entry<String, Object> param : params.entrySet())
        {
            buf.append(',').append(toCSVField(param.getKey()));
            buf.append(',').append(toCSVField(param.getValue()));
        }
        return buf.toString();
    }

    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }

    private static String toCSVField(Object aValue)
    {
        // A null is an empty field and reads back as null, while an empty string is written as ""
        // so it reads back as an empty string.
        if (aValue == null)  { return ""; }
        String str = aValue.toString();
        if (str.isEmpty() || str.indexOf(',') >= 0 || str.indexOf('"') >= 0
            || str.indexOf('\n') >= 0 || str.indexOf('\r') >= 0)
        {
            // For example a"b,c is written as "a""b,c".
            return "\"" + str.replace("\"", "\"\"") + "\"";
        }
        return str;
    }

    /**
     * Splits one CSV line; an empty unquoted field is null.
     */
    private static List<String> parseCSV(String aLine)
    {
        List<String> fields = new ArrayList<String>();
        StringBuilder buf = new StringBuilder();
        boolean quoted = false;
        // Set once a quote opens in the field, so "" gives an empty string while a bare empty
        // field gives null.
        boolean inQuotes = false;
        for (int i = 0; i < aLine.length(); i++)
        {
            char c = aLine.charAt(i);
            if (inQuotes)
            {
                // Inside quotes a doubled quote stands for one quote and the second is skipped; a
                // single quote ends the quoted part. Commas and line breaks inside quotes stay as
                // text.
                if (c != '"')  { buf.append(c); }
                else if (i + 1 < aLine.length() && aLine.charAt(i + 1) == '"')  { buf.append(c); i++; }
                else  { inQuotes = false; }
            }
            else if (c == '"')  { inQuotes = true; quoted = true; }
            else if (c == ',')
            {
                fields.add(quoted || buf.length() > 0 ? buf.toString() : null);
                buf.setLength(0);
                // Reset so the next field starts unquoted.
                quoted = false;
            }
            else  { buf.append(c); }
        }
        // The last field has no comma after it; a line ending in a comma gives a trailing null.
        fields.add(quoted || buf.length() > 0 ? buf.toString() : null);
        return fields;
    }

    private static Long toLong(String aValue)
    {
        // Long.valueOf throws NumberFormatException on a field that is not a whole number.
        return aValue == null ? null : Long.valueOf(aValue);
    }

    private static Date toDate(String aValue)
    {
        return aValue == null ? null : new Date(Long.parseLong(aValue));
    }
}
