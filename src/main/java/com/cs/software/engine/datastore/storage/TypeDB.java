package com.cs.software.engine.datastore.storage;

import com.cs.software.api.DataStoreParamIntf;
import com.cs.software.engine.datastore.DataIntf;
import com.cs.software.engine.datastore.TypeDBIntf;
import com.cs.software.engine.datastore.TypeIntf;
import com.cs.software.engine.datastore.database.DBParam;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Format;

/**
 * This is the data type class. This contains information regarding each data element and performs the
 * database access functions for the data element.
 **/
public abstract class TypeDB implements TypeDBIntf
{
    //
    // Constants.
    //
    private static final String NULL_STR        = "";
    /**
     * Default return code for non-database failures; the same value is repeated in each Type
     * subclass.
     */
    private static final int DEF_ERROR_CODE     = -2838;
    
    //
    // Storage.
    //
    protected Format fieldFormat;
    protected String tableName;
    protected String columnName;
    protected int    sizePrecision;
    protected boolean   nullAllowed;
    protected int    columnPosition;
    protected boolean   duplicate;
    protected int    inOut;
    protected int    dbType;
    protected int    scale;
    protected int    precision;
    private boolean primaryKey;
    private boolean identity;

    protected TypeIntf type;

    protected TypeDB ()
    {
		super ();

		tableName           = NULL_STR;
		columnName          = NULL_STR;
		sizePrecision       = 0;
		nullAllowed         = true;
		columnPosition      = 0;
		duplicate           = false;
		inOut		  		= 0;
		primaryKey			= false;
		identity			= false;
		scale				= 0;
		precision			= 0;

		// Calls an abstract method from the constructor, so subclass fields are not yet
		// initialised when initTypeIntf runs.
		type = initTypeIntf ();
    }

    /**
     * This class should not be constructed directly. It should be subclassed to define the new
     * data type.
     * <br>
     *
     * @param aTableName    java.lang.String
     * @param aColumnName   java.lang.String
     *
     **/
    public TypeDB (String aTableName, String aColumnName)
    {
	// A null table or column name throws a NullPointerException here.
	tableName       = new String (aTableName);
	columnName      = new String (aColumnName);
	sizePrecision   = 0;
	nullAllowed     = true;
	columnPosition  = 0;
	duplicate       = false ;
	inOut			= 0;
	identity		= false;
	scale			= 0;
	precision		= 0;
	// Unlike the no-argument constructor, primaryKey is left at the Java default of false here.
	type			= initTypeIntf ();
    }

    /**
     * Copy constructor.
     *
     * @param aType     TypeDB
     *
     **/
    public TypeDB(TypeDB aType)
    {
		super();

		// The copy shares the source's TypeIntf object rather than copying it, so field name and
		// number changes show in both.
		tableName      = new String(aType.getTableName());
		columnName     = new String(aType.getColumnName());
		// getLength returns sizePrecision, so size carries over through this pair.
		sizePrecision  = aType.getLength();
		nullAllowed    = aType.isNullAllowed();
		columnPosition = aType.getColumnPosition();
		duplicate      = aType.isDuplicate();
		// dbType is copied here but never set by the other constructors, so it defaults to 0
		// there.
		dbType		   = aType.getType();
		primaryKey     = aType.isPrimaryKey();
		inOut		   = aType.getInOutParam ();
		type = aType.getTypeIntf ();
		identity	   = aType.isIdentity ();
		scale		   = aType.getScale ();
		precision	   = aType.getPrecision ();
    }

    /**
     *
     * @return boolean
     */
    public boolean isPrimaryKey ()
    {
		return (primaryKey);
    }

    /**
     * 
     * @param aFlag
     */
    public void setPrimaryKey (boolean aFlag)
    {
		primaryKey = aFlag;
    }

    /**
     * Returns whether or not this field is an identity field.
     *
     * @return boolean
     */
    public boolean isIdentity ()
    {
		return (identity);
    }

    /**
     * 
     * @param aFlag
     */
    public void setIdentity (boolean aFlag)
    {
		identity = aFlag;
    }

    /**
     * 
     * @return Object
     */
    public abstract Object clone ();

    /**
     * 
     * @param aDataIntf the dataIntf
     */
    public abstract void setDataIntf (DataIntf aDataIntf);

    /**
     * 
     * @return TypeIntf
     */
    public abstract TypeIntf initTypeIntf ();

    /**
     * 
     * @return String
     */
    public String getFieldName ()
    {
    	// Delegates to type; a null TypeIntf from initTypeIntf or setTypeIntf makes this throw.
    	return (type.getFieldName ());
    }

    /**
     * 
     * @param aFieldName
     */
    public void setFieldName (String aFieldName)
    {
    	type.setFieldName (aFieldName);
    }

    /**
     * 
     * @return int
     */
    public int getFieldNumber()
    {
    	return (type.getFieldNumber ());
    }

    /**
     * 
     * @param aFieldNumber
     */
    public void setFieldNumber (int aFieldNumber)
    {
	  type.setFieldNumber (aFieldNumber);
    }
    
    /**
     * @param aType TypeIntf
     */
    public void setTypeIntf (TypeIntf aType)
    {
    	this.type = aType;
    }
    
    /**
     * @return TypeIntf
     */
    public TypeIntf getTypeIntf ()
    {
    	return (type);
    }
    
    /**
     * 
     * @param aDBType
     */
    public void setType (int aDBType)
    {
		this.dbType = aDBType;
    }

    /**
     * 
     * @return int
     */
    public int getType () 
    {
		return (dbType);
    }

	/**
	 * @return Returns the inOut.
	 */
	public int getInOutParam ()
	{
		return inOut;
	}
	/**
	 * @param aInOut The inOut to set.
	 */
	public void setInOutParam (int aInOut) 
	{
		inOut = aInOut;
	}

    /**
     *
     * @return java.lang.String
     **/
	public String getTableName()
	{
		return (tableName);
	}

    /**
     *
     * @param aTableName    java.lang.String
     *
     **/
	public void setTableName(String aTableName)
	{
		// A null argument throws a NullPointerException; the same holds for setColumnName.
		tableName = new String(aTableName);
	}

    /**
     *
     * @return java.lang.String
     *
     **/
	public String getColumnName()
	{
		return (columnName);
	}

    /**
     *
     * @param aColumnName   java.lang.String
     *
     **/
	public void setColumnName(String aColumnName)
	{
		columnName = new String(aColumnName);
	}

    /**
     *
     * @param aFlag boolean
     *
     **/
	public void setNullFlag(boolean aFlag)
	{
		nullAllowed = aFlag;
	}

    /**
     *
     * @return boolean
     *
     **/
	public boolean isNullAllowed()
	{
		return (nullAllowed);
	}

    /**
     *
     * @param aFlag boolean
     *
     **/
	public void setDuplicate(boolean aFlag)
	{
		duplicate = aFlag;
	}

    /**
     *
     * @return boolean
     **/
	public boolean isDuplicate()
	{
		return (duplicate);
	}

    /**
     *
     * @param aSize int
     *
     **/
	public void setSize(int aSize)
	{
		sizePrecision = aSize;
	}

    /**
     *
     * @return int
     *
     **/
	public int getLength()
	{
		return (sizePrecision);
	}

    /**
     *
     * @return int
     **/
	public int getScale()
	{
		return (scale);
	}

    /**
     * 
     * @param aScale
     */
	public void setScale(int aScale)
	{
		scale = aScale;
	}

    /**
     * 
     * @return int
     **/
	public int getPrecision()
	{
		return (precision);
	}

    /**
     * 
     * @param aPrecision
     */
	public void setPrecision(int aPrecision)
	{
		precision = aPrecision;
	}

    /**
     * 
     * @param aColumnPosition
     */
	public void setColumnPosition(int aColumnPosition)
	{
		columnPosition = aColumnPosition;
	}

    /**
     *
     * @return int
     *
     **/
	public int getColumnPosition()
	{
		return (columnPosition);
	}

    /**
     * 
     * @param ex SQLException
     **/
    public void displaySQLEx (SQLException ex)
    {
		// Now process any SQL Exception objects in the chain
	  	output ("\n*** SQLException caught ***\n");

		// Walks the whole chained exception list; a null argument prints only the header.
		while (ex != null)
		{
	  	    output ("SQLState: " + ex.getSQLState () + "\n");
		    output ("Message:  " + ex.getMessage () + "\n");
		    output ("Vendor:   " + ex.getErrorCode () + "\n");
		    // Advance before the blank line so each entry is followed by one separator.
		    ex = ex.getNextException();
	    	output ("\n");
		}
    }

	/**
	 * 
	 * @param aStatement
	 * @return Object
	 */
	public abstract Object getSqlOutParam (CallableStatement aStatement);
	
    /**
     * 
     * @param aResultSet ResultSet
     * @param aColumnNumber int
     * @return Object
     **/
    public abstract Object getFieldData (ResultSet aResultSet,
	    											int       aColumnNumber);

    /**
     * 
     * @param aResultSet ResultSet
     * @param aColumnNumber int
     * @return int
     **/
    public abstract int setFieldData (ResultSet aResultSet,
	    										 int       aColumnNumber);

	/**
	 * @param aStatement PreparedStatement
	 * @param aColumnNumber int
	 * @param aRow int
	 * @return int
	 */
	public abstract int setSQLField (PreparedStatement aStatement, 
										 int               aColumnNumber, 
										 int               aRow);

	/**
	 * Handle output of trace string.
	 *
	 * @param msg
	 */
	public void output (String msg)
	{
	}
	
	/**
	 * @return Format
	 */
	public Format getFormat ()
	{
		return (fieldFormat);
	}
	
	/**
	 * @param aFormat The fieldFormat to set.
	 */
	public void setFormat (Format aFormat)
	{
		fieldFormat = aFormat;
	}

    /**
     * This method will create the DBParam definition for the database argument.
     *
     */
	public DataStoreParamIntf createDBParam ()
	{
    	// Built from the current column name, position, database type and key flags, so call after
    	// these are set.
		return (new DBParam (getColumnName (), getColumnPosition (), getType (), isPrimaryKey (), isIdentity ()));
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
