/*
 * Contract for one command-line argument descriptor: switch or valued, required or not, how many
 * values it accepts and has taken, tags, values, description and its usage text.
 */
package com.cs.software.engine.util;

public interface CmdArgIntf
{
    public boolean isSwitch();

    public boolean isRequired();

    public int setValueSwitch(boolean aBool);

    public int setValue(Object aObj);

    public int getMaxCount();

    public int getCount();

    public void setTag(String aTag);

    public String getTag(int anArgNumber);

    public String getValue();

    public String getValue(int anArgNumber);

    public String getDesc();

    public boolean getValueSwitch();

    public String printArg(String aTag);
}
