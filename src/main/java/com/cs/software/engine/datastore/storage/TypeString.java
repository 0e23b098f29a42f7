package com.cs.software.engine.datastore.storage;

/**
 * This is the implementation for the 'java.lang.String' type.
 **/
public class TypeString extends Type
{
    private static final int DEF_ERROR_CODE = -2838;

    public TypeString ()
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
    protected TypeString (int     aFieldNum,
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
			// Numeric type code for String; must stay distinct from the other types' codes.
			fieldType = FD_STRING;
			this.typeClass = Class.forName ("java.lang.String");
		}
		catch (ClassNotFoundException cnfe)
		{
		}
    }

    /**
     * Sets the size, capped at 255.
     **/
    public void setSize (int aFieldSize)
    {
		// Sizes above 255 are clamped, e.g. 300 becomes 255; zero and negative sizes pass through
		// unchanged.
		fieldSize = (aFieldSize > FD_MAXCHARS) ? FD_MAXCHARS : aFieldSize;
    }

    /**
     * 
     * @param anIndent
     * @param aPropertyName
     * @param aData
     * @return String
     */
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
		// Unlike the numeric types, a null source stays null, so the null test below is exact.
		buf.append ("   " + aPropertyName + " = null;\n");
		buf.append (indent.toString ());
		buf.append ("else\n");
		buf.append (indent.toString());
		buf.append (buildSetFieldStr (indent.toString() + "   ", aPropertyName, aData));
		return (buf.toString());
    }
    
    /**
     * 
     * @param anIndent
     * @param aPropertyName
     * @param aData
     * @return String
     */
    public String buildSetFieldStr(String anIndent, String aPropertyName, String aData)
    {
		// Makes a new String from aData, so aData must be a String or char array, not another
		// type.
		return (new String (anIndent + aPropertyName + " = new String (" + aData + ");\n"));
    }

    /**
     *
     * @param anIndent
     * @param aPropertyName
     * @param aData
     * @return String
     */
    public String buildSetField(String anIndent, String aPropertyName, String aData)
    {
		// Same expression as buildSetFieldStr; the caller must ensure aData is not null or the
		// generated code throws.
		return (new String (anIndent + aPropertyName + " = new String (" + aData + ");\n"));
    }

    /**
     *
     * @param aPropertyName
     * @return String
     */
    public String buildNullExpression(String aPropertyName)
    {
		return (new String ("(" + aPropertyName + " != null)"));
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
