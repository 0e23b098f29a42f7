package com.cs.software.engine.datastore;

/**
 * Thrown by the row storage: code 0 for a value of the wrong class, 2 for a negative row.
 */
public class DataTypeException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Any code other than 2 reads as a wrong data type; the number itself is kept in the message.
     */
    public DataTypeException(int aCode)
    {
        super((aCode == 2 ? "Invalid row" : "Invalid data type") + " (" + aCode + ")");
    }
}
