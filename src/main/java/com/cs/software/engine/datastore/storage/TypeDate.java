package com.cs.software.engine.datastore.storage;

import java.text.SimpleDateFormat;

/**
 * This is the implementation for the 'java.util.Date' type.
 **/
public class TypeDate extends Type
{
    private static final int DEF_ERROR_CODE = -2838;
    
    public TypeDate ()
    {
    }

    /**
     * 
     * @param aFieldNum
     * @param aFieldName
     * @param aDriverFieldName
     * @param aFieldSize
     * @param aRequired
     */
    protected TypeDate (int     aFieldNum,
	                        String  aFieldName,
	                        String  aDriverFieldName,
	                        int     aFieldSize,
	                        boolean aRequired)
    {
    	super (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
    }

    public void init ()
    {
		try
		{
			// Generated code is expected to have its own dateFormat; this format is month, day,
			// four-digit year, e.g. 03/15/2024.
			fieldFormat = new SimpleDateFormat ("MM/dd/yyyy");
			// Numeric type code for Date; must stay distinct from the other types' codes.
			fieldType = FD_DATETIME;
			this.typeClass = Class.forName ("java.util.Date");
		}
		catch (ClassNotFoundException cnfe)
		{
		}
    }

    public String buildSetString(int anIndent, String aPropertyName, String aData)
    {
		StringBuilder indent = new StringBuilder ("");
		StringBuilder buf = new StringBuilder ("");

		for (int i = 0; i < anIndent; ++i)
		{
		    indent.append (" ");
		}

		buf.append (indent.toString());
		// A null source leaves the property null rather than a default value.
		buf.append ("if (" + aData + " == null)\n");
		buf.append (indent.toString());
		buf.append ("   " + aPropertyName + " = null;\n");
		buf.append (indent.toString ());
		buf.append ("else\n");
		buf.append (indent.toString());
		buf.append ("{\n");
		buf.append (buildSetFieldStr (indent.toString() + "   ", aPropertyName, aData));
		buf.append (indent.toString ());
		buf.append ("}\n");
		return (buf.toString());
    }

    public String buildSetFieldStr(String anIndent, String aPropertyName, String aData)
    {
		// The builder starts with anIndent and the first append adds it again, so the try line is
		// indented twice.
		StringBuilder buf = new StringBuilder (anIndent);

		buf.append (anIndent);
		buf.append ("try\n");
		buf.append (anIndent);
		buf.append ("{\n");
		buf.append (anIndent);
		// The property is built as a Calendar, though typeClass names java.util.Date.
		buf.append ("   " + aPropertyName + " = Calendar.getInstance ();\n");
		buf.append (anIndent);
		buf.append ("   " + aPropertyName + ".setTime (dateFormat.parse (" + aData + "));\n");
		buf.append (anIndent);
		buf.append ("}\n");
		buf.append (anIndent);
		// Catch variable name is suffixed with the property name so several generated blocks can
		// share one scope.
		buf.append ("catch (ParseException pe" + aPropertyName + ")\n");
		buf.append (anIndent);
		buf.append ("{\n");
		buf.append (anIndent);
		// An unparsable string sets the property to null and logs a warning through cat instead of
		// throwing.
		buf.append ("   " + aPropertyName + " = null;\n");
		buf.append (anIndent);
		buf.append ("   cat.warn (pe" + aPropertyName + ".toString ());\n");
		buf.append (anIndent);
		buf.append ("}\n");
		return (buf.toString ());
    }

    public String buildSetField(String anIndent, String aPropertyName, String aData)
    {
		// Copies the time of aData into the existing property, which must already be non-null.
		return (new String (anIndent + aPropertyName + ".setTime (" + aData + ".getTime ());\n"));
    }

    public String buildNullExpression(String aPropertyName)
    {
    	return (new String ("(" + aPropertyName + " != null)"));
    }

	/**
	 * Indicates whether this type should be returned as a String to the UI or as
	 * the actual type.
	 * @return boolean
	 */
	public boolean isStringReturned ()
	{
		// Dates are returned as their own type, not as a String.
		return (false);
	}

	/**
	 * This method will return the string conversion expression.
	 * @param aPropertyName String
	 * @return String
	 */
	public String getStringConversion (String aPropertyName)
	{
		// Expects the property to be a Calendar so getTime yields the Date to format.
		return (new String ("dateFormat.format (" + aPropertyName + ".getTime ())"));
	}

	/**
	 * This method will return the default integer used for the return code in the data
	 * access methods when the method fails for a non-database specific error.
	 * @return int
	 */
	public int getDefError()
	{
		return (DEF_ERROR_CODE);
	}
}
