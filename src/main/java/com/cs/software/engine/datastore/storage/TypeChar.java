package com.cs.software.engine.datastore.storage;

/**
 * This is the implementation for the 'char'.
 **/
public class TypeChar extends Type
{
    private static final int DEF_ERROR_CODE = -2838;
    
    public TypeChar ()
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
    protected TypeChar (int     aFieldNum,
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
			// Numeric type code for char; other types use 1 to 10, so codes must stay distinct.
			fieldType = FD_CHAR;
			this.typeClass = Class.forName ("java.lang.Character");
		}
		catch (ClassNotFoundException cnfe)
		{
		}
    }

    /**
     * Sets the size.
     **/
    public void setSize (int aFieldSize)
    {
		// The requested size is ignored; a char field always has size 1.
		fieldSize = 1;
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
		// Generated code assigns a blank space when the source is null, so a blank later reads as
		// "no value".
		buf.append ("if (" + aData + " == null)\n");
		buf.append (indent.toString());
		buf.append ("   " + aPropertyName + " = \' \';\n");
		buf.append (indent.toString ());
		buf.append ("else\n");
		buf.append (indent.toString());
		buf.append (buildSetFieldStr (indent.toString() + "   ", aPropertyName, aData));
		return (buf.toString());
    }

    public String buildSetFieldStr(String anIndent, String aPropertyName, String aData)
    {
		// Only the first character of aData is kept; an empty string would throw at run time of
		// the generated code.
		return (new String (anIndent + aPropertyName + " = " + aData + ".charAt (0);\n"));
    }

    public String buildSetField(String anIndent, String aPropertyName, String aData)
    {
		return (new String (anIndent + aPropertyName + " = " + aData + ";\n"));
    }

    public String buildNullExpression(String aPropertyName)
    {
    	// Mirrors the null default above: a blank space counts as null.
    	return (new String ("(" + aPropertyName + " != \' \')"));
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
