package com.cs.software.engine.datastore.storage;

import com.cs.software.engine.datastore.DataTypeException;
import com.cs.software.engine.datastore.TypeIntf;

/**
 * DataBlob extends the Data class and defines methods to work with byte array objects.
 * 
 */
public class DataBlob extends Data
{
   /**
    * Null marks an unset row, so a stored null and a never-set row look the same to isNull.
    */
   private static final byte[] NULL_VALUE = null;
   private static final int DEF_ERROR_CODE = -2838;
   
   /**
    * Stays null until the first write calls grow.
    */
   private byte[][] dataCol = null;
   
   public DataBlob (TypeIntf aType)
   {
      super (aType);
   }
   
   /**
    * Return the raw data values.
    * 
    * @return The raw array block
    */
   @Override
   public byte[][] getDataBlob ()
   {
      return dataCol;
   }
   
   /**
    * Get the data at some row.
    * 
    * @param aRow Zero-relative row to get data from
    * @return The object reference at row, or the null value if undefined.
    */
   public byte[] getBlob (int aRow)
   {
      // Rows past numRows or never set give null here, not an exception.
      if (isNull (aRow))
         return (byte[]) getNullObject ();
      
      return dataCol[aRow];
   }
   
   /**
    * Set the data for a field at some row.
    * 
    * @param aRow Zero-relative row to set data
    * @param aData The value to set
    * @exception DataTypeException Thrown when a bad row is given.
    */
   public void setBlob (int aRow, byte[] aData) throws DataTypeException
   {
      if (aRow < 0)
         throw new DataTypeException (2);
      
      // grow takes the target row, not a count, and always adds at least one block, so aRow is in
      // range afterwards.
      if (aRow >= numAllocated)
         grow (aRow);
      
      dataCol[aRow] = aData;
      
      // The row count is raised to cover aRow; rows between the old end and aRow stay null.
      setRowCount (aRow);
   }
   
   /**
    * Check if data is defined at some row
    * 
    * @param aRow Zero-relative row to check null
    */
   @Override
   public boolean isNull (int aRow)
   {
      // Rows at or beyond numRows count as null even if the array holds values there.
      if (aRow < 0 || aRow >= numRows)
         return true;
      
      return (NULL_VALUE == dataCol[aRow]);
   }
   
   /**
    * Get the null value for this object type.
    * 
    * @return An object reference
    */
   public Object getNullObject ()
   {
      return NULL_VALUE;
   }
   
   /**
    * Get the null value for this object type as a string.
    * 
    * @return A string reference
    */
   public String getNullString () throws DataTypeException
   {
      return "";
   }
   
   /**
    * Get data at some row
    * 
    * @param aRow Zero-relative row to get data from
    * @return An object representation of the column or the null value
    */
   @Override
   public Object getObject (int aRow) throws DataTypeException
   {
      if (isNull (aRow))
         return getNullObject ();
      
      return dataCol[aRow];
   }
   
   /**
    * Get the data at some row
    * 
    * @param aRow Zero-relative row to get data from
    * @return The data at row decoded as UTF-8, or the null string if undefined.
    */
   @Override
   public String getString (int aRow) throws DataTypeException
   {
      // Getting a string requires creating a new object every time
      // it is called.
      if (isNull (aRow))
         return getNullString ();
      
      try
      {
         // UTF-8, the charset setString encodes with.
         return new String (dataCol[aRow], "UTF-8");
      }
      catch (Exception e)
      {
         e.printStackTrace ();
         // Fallback gives the array's identity string, not its contents.
         return dataCol[aRow].toString ();
      }
   }
   
   /**
    * Set data at some row to some value
    * 
    * @param aRow Zero-relative row to set data
    * @param aData The value to set
    * @exception DataTypeException Thrown when a wrong data type is given for the field.
    */
   @Override
   public void setObject (int aRow, Object aData) throws DataTypeException
   {
      if (aRow < 0)
         throw new DataTypeException (2);
      
      if (aData == null) // Set deleted tag
      {
         // Storing null grows the array but does not raise the row count, so a null past the
         // current end stays outside numRows.
         if (aRow >= numAllocated)
            grow (aRow);
         
         dataCol[aRow] = NULL_VALUE;
         return;
      }
      
      // Check that the object type is correct
      String className = aData.getClass ().getName ();
      
      // Accepts the value only when its runtime class name equals the type's class name exactly;
      // subclasses and other array types are rejected with code 0.
      if (className.equals (type.getClassName ()))
      {
         if (aRow >= numAllocated)
            grow (aRow);
         
         // The caller's array is stored as is, so later changes to it show up in this column.
         dataCol[aRow] = (byte[]) aData;
         setRowCount (aRow);
         return;
      }
      
      throw new DataTypeException (0);
   }
   
   /**
    * Sets a value for some row and some field position.
    * 
    * @param aRow Zero-relative row number to check setting the data.
    * @param aData Value to be set in the row and field.
    * @exception DataTypeException Thrown when a bad row is given.
    */
   @Override
   public void setString (int aRow, String aData) throws DataTypeException
   {
      if (aRow < 0)
         throw new DataTypeException (2);
      
      if (aRow >= numAllocated)
         grow (aRow);
      
      if (aData == null)
         dataCol[aRow] = NULL_VALUE;
      else
         dataCol[aRow] = aData.getBytes (java.nio.charset.StandardCharsets.UTF_8);
      
      setRowCount (aRow);
   }
   
   /**
    * Initialize the data at some row.
    * 
    * @param aRow The row number to set NULL.
    */
   public void initRow (int aRow)
   {
      // Does not change the row count, so an initialised row past numRows still reads as null.
      if (aRow >= numAllocated)
         grow (aRow);
      
      dataCol[aRow] = NULL_VALUE;
   }
   
   /**
    * Grow the data array to a new row count.
    * 
    * @param aNewSize The extended size to grow the data array to.
    */
   @Override
   public void grow (int aNewSize)
   {
      int shortfall = aNewSize - numAllocated;
      // Grows in whole blocks of GROW_SIZE. With GROW_SIZE 10 and 0 allocated, row 5 gives 10; row
      // 25 gives shortfall 25 and capacity (25/10+1)*10 = 30.
      int newCapacity = Type.GROW_SIZE > shortfall ? Type.GROW_SIZE + numAllocated : numAllocated
            + (shortfall / Type.GROW_SIZE + 1)
            * Type.GROW_SIZE;
            
      byte[][] newCol = new byte[newCapacity][];
      
      if (dataCol != null)
         System.arraycopy (dataCol, 0, newCol, 0, numRows);
      
      dataCol = newCol;
      
      // Update the counts so we know how much is allocated
      numAllocated = newCapacity;
      
      // New slots are already null from the allocation; this loop makes the unset marker explicit
      // for every row from numRows onward.
      for (int i = numRows; i < numAllocated; i++)
         dataCol[i] = NULL_VALUE;
   }
   
   /**
    * Copy the data from one location to another.
    * 
    * @param aStart Starting location to copy from.
    * @param aStart2 Destination location to copy to.
    * @param aRowCount Number of rows to copy.
    */
   @Override
   public void copy (int aStart, int aStart2, int aRowCount)
   {
      // Does no range check; indexes beyond the allocated array throw
      // ArrayIndexOutOfBoundsException, and overlapping ranges are handled by arraycopy.
      System.arraycopy (dataCol, aStart, dataCol, aStart2, aRowCount);
   }
   
   /**
    * Clear the data from the table. Loses the data permanently, but recycles the data instance.
    */
   public void clearTableData ()
   {
      // Next write allocates from zero again through grow.
      dataCol = null;
      numRows = 0;
      numAllocated = 0;
   }
   
   /**
    * Obtain the global failure data code.
    * 
    * @return The global failure data code.
    */
   @Override
   public int getDefError ()
   {
      return DEF_ERROR_CODE;
   }
}

// DataBlob
