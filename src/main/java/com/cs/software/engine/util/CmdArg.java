/*
 * Describes one valued command-line argument: whether it is required, its description, how many
 * values it accepts and an optional default. setValue accepts up to count values, or any number
 * when count is -1. Each accepted value overwrites the previous one, so only the last is kept. The
 * switch methods return fixed answers because this type is never a switch, and printArg formats
 * the usage entry.
 */
package com.cs.software.engine.util;

public class CmdArg
    implements CmdArgIntf
{
    private static final int DEF_ERROR_CODE     = -9119;
    private Object value;
    protected Object defValue;
    protected String desc;
    protected int count;
    protected int counter;
    protected boolean reqFlag;

    /**
     * Accepts one value and has no default, so getValue returns an empty string until a value is
     * set.
     */
    public CmdArg(boolean aRequired, String aDescription)
    {
        reqFlag = aRequired;
        this.desc = aDescription;
        this.count = 1;
        this.counter = 0;
        this.value = null;
        this.defValue = null;
    }

    /**
     * The value starts as the default, so getValue returns the default until a value is accepted;
     * a count of -1 allows any number of values.
     */
    public CmdArg(boolean aRequired, int aCount, Object aDef, String aDescription)
    {
        reqFlag = aRequired;
        this.desc = aDescription;
        this.count = aCount;
        this.counter = 0;
        this.value = aDef;
        this.defValue = aDef;
    }

    public boolean isSwitch()
    {
        return false;
    }

    public boolean isRequired()
    {
        return reqFlag;
    }

    /**
     * Returns 1, the same rejection code setValue uses, since this argument takes a value rather
     * than a switch.
     */
    public int setValueSwitch(boolean aBool)
    {
        return 1;
    }

    /**
     * Returns 0 when the value is accepted and 1 when the limit is reached. Example: with count 2,
     * the first two calls return 0 and the third returns 1 and leaves the second value in place.
     */
    public int setValue(Object aObj)
    {
        if (count == -1 || counter < count)
        {
            this.value = aObj;
            counter++;
            return 0;
        }
        return 1;
    }

    public int getMaxCount()
    {
        return this.count;
    }

    public int getCount()
    {
        return this.counter;
    }

    public void setTag(String aTag)
    {
        return;
    }

    public String getTag(int anArgNumber)
    {
        return new String("");
    }

    public String getValue()
    {
        if (this.value == null)
        {
            return new String("");
        }
        else
        {
            return this.value.toString();
        }
    }

    /**
     * The index is ignored; only one value is stored, so this matches getValue().
     */
    public String getValue(int anArgNumber)
    {
        if (this.value == null)
        {
            return new String("");
        }
        else
        {
            return this.value.toString();
        }
    }

    public String getDesc()
    {
        if (this.desc == null)
        {
            return new String("");
        }
        else
        {
            return this.desc;
        }
    }

    public boolean getValueSwitch()
    {
        return false;
    }

    /**
     * Example: tag "f", required, count 1, default "a.txt", description "Input" gives "-f {(1)
     * a.txt} Desc: Input"; optional with no default gives "[-f {(1)} Desc: Input]".
     */
    public String printArg(String aTag)
    {
        String tmpDef;

        if (this.defValue == null)
        {
            tmpDef = new String(" {(" + this.count + ")} Desc: " +
                                this.desc);
        }
        else
        {
            tmpDef = new String(" {(" + this.count + ") " + this.defValue +
                                "} Desc: " + this.desc);
        }


        if (reqFlag == true)
        {
            return new String("-" + aTag + tmpDef);
        }
        else
        {
            return new String("[-" + aTag + tmpDef + "]");
        }
    }

    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }

}
