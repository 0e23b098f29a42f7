package com.cs.software.engine.datastore.storage;

import com.cs.software.engine.datastore.DataIntf;
import com.cs.software.engine.datastore.DataTypeException;
import com.cs.software.engine.datastore.TypeIntf;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The database type of a column of any java.sql.Types code. The code chooses the class type
 * (Type.FD_*) and the ResultSet getter: BIGINT gives Long, INTEGER/SMALLINT/TINYINT Integer,
 * BIT/BOOLEAN Boolean, DATE/TIME/TIMESTAMP a java.util.Date, DECIMAL/NUMERIC BigDecimal, REAL
 * Float, FLOAT/DOUBLE Double, the binary types byte[] and the other types String.
 */
public class TypeDBColumn extends TypeDB
{
    /**
     * Must be set through setDataIntf before setFieldData or setSQLField is called.
     */
    private DataIntf data;

    public TypeDBColumn ()
    {
        super ();
    }

    public TypeDBColumn (TypeDBColumn aType)
    {
        super (aType);
    }

    /**
     * @return A copy of the column description without its row storage.
     */
    @Override
    public Object clone ()
    {
        // The copy constructor leaves data unset, so a clone needs its own storage through
        // setDataIntf before it takes rows.
        return new TypeDBColumn (this);
    }

    @Override
    public void setDataIntf (DataIntf aDataIntf)
    {
        data = aDataIntf;
    }

    @Override
    public DataIntf getDataIntf ()
    {
        return data;
    }

    /**
     * @return The Type.FD_* code for the java.sql.Types code of this column.
     */
    public int getFieldType ()
    {
        // getType is a java.sql.Types code; codes not listed here, such as VARCHAR, CHAR or CLOB,
        // fall to FD_STRING.
        switch (getType ())
        {
            case Types.BIGINT:
                return Type.FD_LONG;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Type.FD_INT4;
            case Types.BIT:
            case Types.BOOLEAN:
                return Type.FD_BOOLEAN;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return Type.FD_DATETIME;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return Type.FD_BIGDECIMAL;
            // In JDBC, REAL is single precision while FLOAT is double precision, which is why
            // FLOAT goes with DOUBLE rather than with REAL.
            case Types.REAL:
                return Type.FD_FLOAT;
            case Types.FLOAT:
            case Types.DOUBLE:
                return Type.FD_DOUBLE;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return Type.FD_BLOB;
            default:
                return Type.FD_STRING;
        }
    }

    @Override
    public TypeIntf initTypeIntf ()
    {
        try
        {
            // The column name serves as both names, and the required flag is the inverse of
            // isNullAllowed.
            return Type.createFieldType (getColumnPosition (), getColumnName (), getColumnName (),
                                         getFieldType (), getLength (), !isNullAllowed ());
        }
        catch (ClassNotFoundException cnfe)
        {
            // The checked exception is turned into an unchecked one, so callers do not have to
            // handle it.
            throw new IllegalStateException (cnfe);
        }
    }

    /**
     * Reads the column from the current row of a result set.
     * 
     * @return The value in the class of the type, or null for SQL NULL or a read error.
     */
    @Override
    public Object getFieldData (ResultSet aResultSet, int aColumnNumber)
    {
        try
        {
            Object value;
            switch (getType ())
            {
                // Date and time types are read with their own getters here, because readValue
                // would send FD_DATETIME to getString; the java.sql results are java.util.Date
                // subclasses.
                case Types.DATE:
                    value = aResultSet.getDate (aColumnNumber);
                    break;
                case Types.TIME:
                    value = aResultSet.getTime (aColumnNumber);
                    break;
                case Types.TIMESTAMP:
                    value = aResultSet.getTimestamp (aColumnNumber);
                    break;
                default:
                    value = readValue (aResultSet, aColumnNumber);
                    break;
            }
            // wasNull has to follow the read: the primitive getters give 0 or false for SQL NULL,
            // so without this check a NULL INTEGER would be stored as 0.
            if (aResultSet.wasNull ())
                return null;
            // Text is trimmed only when the trim flag is set; other values are returned as read.
            if ((value instanceof String) && type.isTrimFlag ())
                return ((String) value).trim ();
            return value;
        }
        catch (SQLException se)
        {
            // A read error is logged and returned as null, so callers cannot tell it apart from
            // SQL NULL.
            displaySQLEx (se);
            return null;
        }
    }

    private Object readValue (ResultSet aResultSet, int aColumnNumber) throws SQLException
    {
        switch (getFieldType ())
        {
            case Type.FD_LONG:
                // Autoboxing gives Long, Integer, Boolean, Float and Double, which match the class
                // types of the FD codes.
                return aResultSet.getLong (aColumnNumber);
            case Type.FD_INT4:
                return aResultSet.getInt (aColumnNumber);
            case Type.FD_BOOLEAN:
                return aResultSet.getBoolean (aColumnNumber);
            case Type.FD_BIGDECIMAL:
                return aResultSet.getBigDecimal (aColumnNumber);
            case Type.FD_FLOAT:
                return aResultSet.getFloat (aColumnNumber);
            case Type.FD_DOUBLE:
                return aResultSet.getDouble (aColumnNumber);
            case Type.FD_BLOB:
                return aResultSet.getBytes (aColumnNumber);
            default:
                return aResultSet.getString (aColumnNumber);
        }
    }

    /**
     * Keeps the column of the current row of a result set in the row storage, at the result
     * set's row.
     * 
     * @return 0, or getDefError () when the row storage refuses the value.
     */
    @Override
    public int setFieldData (ResultSet aResultSet, int aColumnNumber)
    {
        try
        {
            // getRow is one-relative, so result row 1 goes to storage row 0; with no current row,
            // getRow gives 0, and the -1 is refused by setObject with code 2.
            data.setObject (aResultSet.getRow () - 1, getFieldData (aResultSet, aColumnNumber));
            return 0;
        }
        catch (SQLException | DataTypeException e)
        {
            // Unlike getFieldData, the error is not logged here, only reported through the return
            // code.
            return getDefError ();
        }
    }

    /**
     * Binds the value kept at a row of the row storage to a statement placeholder.
     * 
     * @param aRow The zero-relative row whose value is bound.
     * @return 0, or getDefError () when binding fails.
     */
    @Override
    public int setSQLField (PreparedStatement aStatement, int aColumnNumber, int aRow)
    {
        try
        {
            Object value = data.getObject (aRow);
            // setNull is given the column's own java.sql.Types code.
            if (value == null)
                aStatement.setNull (aColumnNumber, getType ());
            else
                aStatement.setObject (aColumnNumber, value);
            return 0;
        }
        catch (SQLException | DataTypeException e)
        {
            return getDefError ();
        }
    }

    /**
     * @return The value of the output parameter at this column's position (one-relative position
     *         column + 1), or null on error.
     */
    @Override
    public Object getSqlOutParam (CallableStatement aStatement)
    {
        try
        {
            // Column positions are zero-relative and parameters one-relative, so position 0 reads
            // parameter 1.
            return aStatement.getObject (getColumnPosition () + 1);
        }
        catch (SQLException se)
        {
            displaySQLEx (se);
            return null;
        }
    }
}
