package com.cs.software.engine.datastore.storage;

/**
 * This is the implementation for the 'short' type.
 **/
public class TypeShort extends Type
{
    private static final int DEF_ERROR_CODE = -2838;
    
    public TypeShort ()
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
    protected TypeShort (int     aFieldNum,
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
			// Numeric type code for short; must stay distinct from the other types' codes.
			fieldType = FD_SHORT;
			this.typeClass = Class.forName ("java.lang.Short");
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
		buf.append ("if (" + aData + " == null)\n");
		buf.append (indent.toString());
		// A null source becomes 0, which buildNullExpression then treats as "no value".
		buf.append ("   " + aPropertyName + " = 0;\n");
		buf.append (indent.toString ());
		buf.append ("else\n");
		buf.append (indent.toString());
		buf.append (buildSetFieldStr (indent.toString() + "   ", aPropertyName, aData));
		return (buf.toString());
    }

    public String buildSetFieldStr(String anIndent, String aPropertyName, String aData)
    {
		// Text outside the short range, e.g. "40000", or non-numeric text throws
		// NumberFormatException.
		return (new String (anIndent + aPropertyName + " = new Short (" + aData + ").shortValue ();\n"));
    }

    public String buildSetField(String anIndent, String aPropertyName, String aData)
    {
		return (new String (anIndent + aPropertyName + " = " + aData + ";\n"));
    }

    public String buildNullExpression(String aPropertyName)
    {
    	// A stored zero is indistinguishable from null under this test.
    	return (new String ("(" + aPropertyName + " != 0)"));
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
