/*
 * Describes one table column as a statement parameter: its name, position, java.sql.Types code and
 * key, identity and use flags, plus either a single value or, in batch mode, a list of per-row
 * values. String input is turned into a typed object by a switch on the SQL type code, so BIGINT
 * text becomes a Long, DECIMAL text a scaled BigDecimal and date types go through DateUtil. The
 * single-value setters clear the row list and the list setters append to it, so whichever kind was
 * set last decides what getValue(int) and getValueStr(int) return. Every setter that stores a
 * value also sets the use flag back to true.
 */
package com.cs.software.engine.datastore.database;

import com.cs.software.api.DataStoreParamIntf;
import com.cs.software.engine.util.DateUtil;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBParam implements DataStoreParamIntf
{
    /**
     * Created on the first DATE, TIME or TIMESTAMP conversion and then reused by this parameter.
     */
    private DateUtil dateUtil;
    private Object value;
    /**
     * Non-null means batch mode; each element is the value for one row, indexed by row number.
     */
    private List<Object> valueList;   // Be careful who sets this variable
    private String name;
    /**
     * Optional; when set, the getValueStr methods return the formatted text instead of the raw
     * value.
     */
    private Format fieldFormat;
    private int position;
    /**
     * A java.sql.Types code; it alone selects the conversion branch for string input.
     */
    private int sqlDataType;
    private int dataType; // See DataStoreParamIntf
    private boolean primaryKey;
    private boolean identity;
    private boolean use; // Used in selective insert/update calls for choosing fields
    /**
     * Magnitude below which a DECIMAL or NUMERIC value is rebuilt from its double while being
     * scaled.
     */
    private static final double MIN_ROUNDINGNECESSARY = .001;
    
    /* Logging */
    private Logger cat = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Leaves dataType at its default 0, whereas the five-argument constructor sets it to -1; both
     * start with no value, no format and use set to true.
     */
    public DBParam(String aName, int aPosition, int aSqlDataType)
    {
        name = aName;
        position = aPosition;
        sqlDataType = aSqlDataType;
        fieldFormat = null;
        value = null;
        valueList = null;
        primaryKey = false;
        identity = false;
        use = true;
    }

    /**
     * Called by cloneDBParam and by DBTableUtil's metadata loading; dataType starts at -1 until
     * setDataType overwrites it.
     */
    public DBParam(String aName, int aPosition, int aSqlDataType, boolean aPrimaryKey, boolean anIdentity)
    {
        name = aName;
        position = aPosition;
        sqlDataType = aSqlDataType;
        fieldFormat = null;
        value = null;
        primaryKey = aPrimaryKey;
        identity = anIdentity;
        use = true;
        dataType = -1;
    }

    /**
     * Prints only the data type code, name and single value; row values held in batch mode are not
     * shown.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("{").append("type=").append(dataType).append(", name=").append(name).append(", value=").append(value).append("}");

        return buf.toString();
    }

    public int getDataType()
    {
        return dataType;
    }

    public void setDataType(int aDataType)
    {
        dataType = aDataType;
    }

    /**
     * Copies the column description and data type only; the copy has no value, no row list and no
     * format, and its use flag is true.
     */
    public DBParam cloneDBParam()
    {
        DBParam p = new DBParam(name, position, sqlDataType, primaryKey, identity);
        p.setDataType(dataType);
        return p;
    }

    public void setPrimaryKey(boolean aKey)
    {
        primaryKey = aKey;
    }

    public void setIdentity(boolean anIdentity)
    {
        identity = anIdentity;
    }

    public boolean isUse()
    {
        return use;
    }

    /**
     * Turning use off also drops any row list, which ends batch mode; turning it on again does not
     * bring the rows back.
     */
    public void setUse(boolean anUse)
    {
        use = anUse;
        if (!use)
        {
            valueList = null;
        }
    }

    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    public boolean isIdentity()
    {
        return identity;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    /**
     * Without a row list every row index yields the single value; with one, an out-of-range index
     * is caught, logged as a warning and yields null.
     */
    public Object getValue(int aRow)
    {
        try
        {
            if (valueList == null)
            {
                return value;
            }
            else
            {
                return valueList.get(aRow);
            }
        }
        catch (Exception e)
        {
            if (!cat.isDebugEnabled())
                cat.warn("Redirecting exception to log file: " + e);
            else
                cat.warn("Redirecting exception to log file: ", e);
        }
        return null;
    }

    /**
     * Returns a String only when a format is set; otherwise the raw value object is passed
     * through.
     */
    public Object getValueStr()
    {
        if (fieldFormat != null)
        {
            return fieldFormat.format(value);
        }
        else
        {
            return value;
        }
    }

    /**
     * Makes the same choice between single value and row as getValue(int), then formats it if a
     * format is set; any failure, including one from the formatter, is logged and gives null.
     */
    public Object getValueStr(int aRow)
    {
        try
        {
            if (valueList == null)
            {
                if (fieldFormat != null)
                {
                    return fieldFormat.format(value);
                }
                else
                {
                    return value;
                }
            }
            else
            {
                if (fieldFormat != null)
                {
                    return fieldFormat.format(valueList.get(aRow));
                }
                else
                {
                    return valueList.get(aRow);
                }
            }
        }
        catch (Exception e)
        {
            if (!cat.isDebugEnabled())
                cat.warn("Redirecting exception to log file: " + e);
            else
                cat.warn("Redirecting exception to log file: ", e);
        }
        return null;
    }

    public Format getFormat()
    {
        return fieldFormat;
    }

    public void setFormat(Format aFormat)
    {
        fieldFormat = aFormat;
    }

    /**
     * Unlike setObject(String), a conversion failure propagates as an exception and leaves the old
     * value, flag and row list in place.
     */
    public void setObjectWithHandler(String aValue) throws Exception
    {
        value = convertStringToObjectWithHandler(aValue);
        use = true;
        valueList = null;
    }
    /**
     * A string that fails conversion is stored as null rather than reported.
     */
    public void setObject(String aValue)
    {
        value = convertStringToObject(aValue);
        use = true;
        valueList = null;
    }

    /**
     * Stores the object as is, with no conversion, and leaves batch mode.
     */
    public void setObject(Object aValue)
    {
        value = aValue;
        use = true;
        valueList = null;
    }

    /**
     * Appends one row, converted the same way as setObject(String), so a bad string adds a null
     * row; the single value is not touched.
     */
    public void setObjectList(String aValue)
    {
        if (valueList == null)
        {
            valueList = new ArrayList<>();
        }

        valueList.add(convertStringToObject(aValue));
        use = true;
    }

    /**
     * Appends the object as the next row without conversion; the first call creates the list and
     * so starts batch mode.
     */
    public void setObjectList(Object aValue)
    {
        if (valueList == null)
        {
            valueList = new ArrayList<>();
        }

        valueList.add(aValue);
        use = true;
    }

    public boolean isBatchMode()
    {
        return (valueList != null);
    }

    /**
     * Null and empty strings yield null before the switch is reached; any exception from a branch
     * is rethrown as a plain Exception whose message names the field, the type and the input
     * string.
     */
    private Object convertStringToObjectWithHandler(String aValue) throws Exception
    {
        try
        {
            if (cat.isDebugEnabled())
            {
                StringBuilder buf = new StringBuilder();
                buf.append("name=" + name).append(", value=" + aValue).append(", datatype=" + sqlDataType);
                if (aValue != null)
                {
                    buf.append(", type=" + aValue.getClass().getName());
                }
                cat.debug("convertStringToObject: " + buf.toString());
            }

            if ((aValue == null) || (aValue.length() == 0))
            {
                return null;
            }

            Object obj = null;

            // TO-DO: Check use of getObject() function of the ResultSet
            switch (sqlDataType)
            {
                case Types.BIT:
                    // "1", "Y", "yes", "t" and "true" in any case are set; anything else is not.
                    obj = Boolean.valueOf(aValue.equals("1") || aValue.equalsIgnoreCase("Y") || aValue.equalsIgnoreCase("yes")
                            || aValue.equalsIgnoreCase("t") || aValue.equalsIgnoreCase("true"));
                    break;
                // A decimal point or surrounding spaces make Long parsing throw, which ends in the
                // wrapped exception.
                case Types.BIGINT:
                    obj = new Long(aValue);
                    break;
                // The bytes are taken in the platform default charset.
                case Types.VARBINARY:
                    obj = aValue.getBytes();
                    break;
                // MySQL reports TEXT columns as LONGVARCHAR, so it is kept as text.
                case Types.LONGVARCHAR:
                case Types.CHAR:
                    obj = aValue;
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    // Flag words map to 0 or 1: Y, N, t and f in any case, but true and false only
                    // in lower case, so TRUE falls through to the numeric parse and fails there.
                    if (aValue.equalsIgnoreCase("N"))
                    {
                        obj = new BigDecimal(0);
                    }
                    else if (aValue.equalsIgnoreCase("Y"))
                    {
                        obj = new BigDecimal(1);
                    }
                    else if (aValue.equals("true"))
                    {
                        obj = new BigDecimal(1);
                    }
                    else if (aValue.equals("false"))
                    {
                        obj = new BigDecimal(0);
                    }
                    else if (aValue.equalsIgnoreCase("t"))
                    {
                        obj = new BigDecimal(1);
                    }
                    else if (aValue.equalsIgnoreCase("f"))
                    {
                        obj = new BigDecimal(0);
                    }
                    else
                    {
                        // Example: "12.3400" is parsed, then scaled to the four digits after its
                        // point; "5" has no point and is kept exactly as parsed.
                        String trimmedValue = null;
                        if (aValue != null)
                            trimmedValue = aValue.trim();
                        BigDecimal objBD = new BigDecimal(trimmedValue);
                        int pos = trimmedValue.indexOf(".");
                        if (pos >= 0)
                        {
                            // Scale counts the characters after the first point, so "12.3400"
                            // gives 7 - 2 - 1 = 4; above 18 it is capped, and a value with 20
                            // fractional digits is rounded half up to 18.
                            int scale = (trimmedValue.length() - pos) - 1;
                            if (scale > 18)
                            {
                                scale = 18;
                                // Values nearer zero than 0.001 are rebuilt from a double before
                                // scaling, so they can pick up binary rounding noise. Larger
                                // values, negative ones too, keep their exact digits.
                                if (objBD.abs().doubleValue() < MIN_ROUNDINGNECESSARY)
                                    objBD = BigDecimal.valueOf(objBD.doubleValue()).setScale(scale, BigDecimal.ROUND_HALF_UP);
                                else
                                    objBD = objBD.setScale(scale, BigDecimal.ROUND_HALF_UP);
                            }
                            else
                            {
                                // Example: "0.0005" is below the threshold and is rebuilt from its
                                // double with scale 4, while "2.50" keeps its exact digits with
                                // scale 2.
                                if (objBD.abs().doubleValue() < MIN_ROUNDINGNECESSARY)
                                    objBD = BigDecimal.valueOf(objBD.doubleValue()).setScale(scale, BigDecimal.ROUND_HALF_UP);
                                else
                                    objBD = objBD.setScale(scale);
                            }
                        }
                        obj = objBD;
                    }
                    break;
                case Types.INTEGER:
                    // Fractions and out-of-range text make Integer parsing throw, which ends in
                    // the wrapped exception.
                    obj = new Integer(aValue);
                    break;
                // FLOAT becomes a Float and DOUBLE a Double; both parse the whole string as Java
                // floating-point text.
                case Types.FLOAT:
                    obj = new Float(aValue);
                    break;
                case Types.VARCHAR:
                    obj = aValue;
                    break;
                case Types.DOUBLE:
                    obj = new Double(aValue);
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                {
                    // The DateUtil is built once and kept in the field for later conversions of
                    // this parameter.
                    if (dateUtil == null)
                    {
                        dateUtil = new DateUtil();
                    }

                    obj = dateUtil.getDate(aValue);
                }
                break;
                // Any other type code keeps the input string unchanged.
                default:
                    obj = aValue;
                    break;
            }

            return obj;
        }
        catch (Exception e)
        {
            throw new Exception("Error converting string to object '" + name + "'"
                                + " based upon database target and type: " + "sqlDataType="
                                + getDataTypeName(sqlDataType) + " string=" + aValue);
        }
    }

    /**
     * Swallows conversion failures and returns null, for the setters that must not throw.
     */
    private Object convertStringToObject(String aValue)
    {
        try
        {
            return convertStringToObjectWithHandler(aValue);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int aPosition)
    {
        position = aPosition;
    }

    public int getSqlDataType()
    {
        return sqlDataType;
    }

    public void setSqlDataType(int aType)
    {
        sqlDataType = aType;
    }

    /**
     * Used only in the conversion error message; unlisted codes print as UNKNOWN followed by the
     * number.
     */
    private String getDataTypeName(int aSqlDataType)
    {
        switch (aSqlDataType)
        {
            case Types.BIT:
                return "BIT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.VARBINARY:
                return "VARBINARY";
            case Types.LONGVARCHAR:
                return "LONGVARCHAR";
            case Types.NULL:
                return "NULL";
            case Types.CHAR:
                return "CHAR";
            case Types.NUMERIC:
                return "NUMERIC";
            case Types.DECIMAL:
                return "DECIMAL";
            case Types.INTEGER:
                return "INTEGER";
            case Types.FLOAT:
                return "FLOAT";
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            default:
                return "UNKNOWN[" + aSqlDataType + "]";
        }
    }
}
