package com.cs.software.engine.datastore.storage;

import com.cs.software.engine.datastore.DataTypeException;
import com.cs.software.engine.datastore.TypeIntf;

import java.math.BigDecimal;

/**
 * DataObject extends the Data class and keeps the values of a column as objects of the type's
 * class (Integer, Long, String, java.util.Date, BigDecimal, ...). Text set through setString is kept
 * as given.
 */
public class DataObject extends Data
{
   private static final int DEF_ERROR_CODE = -2838;

   private Object[] dataCol = null;

   public DataObject (TypeIntf aType)
   {
      super (aType);
   }

   @Override
   public boolean isNull (int aRow)
   {
      // Rows outside 0..numRows-1 read as null, which also covers the case where nothing is stored
      // yet and dataCol is still null.
      if (aRow < 0 || aRow >= numRows)
         return true;

      return dataCol[aRow] == null;
   }

   @Override
   public Object getObject (int aRow) throws DataTypeException
   {
      if (isNull (aRow))
         return null;

      return dataCol[aRow];
   }

   /**
    * @return The value as text, or the empty string when it is null.
    */
   @Override
   public String getString (int aRow) throws DataTypeException
   {
      if (isNull (aRow))
         return "";

      if (dataCol[aRow] instanceof BigDecimal)
         return ((BigDecimal) dataCol[aRow]).toPlainString ();

      return dataCol[aRow].toString ();
   }

   /**
    * @exception DataTypeException Code 2 for a negative row, 0 for a value that is not of the
    *               type's class.
    */
   @Override
   public void setObject (int aRow, Object aData) throws DataTypeException
   {
      if (aRow < 0)
         throw new DataTypeException (2);

      // null passes for any column type; setString below skips this class check, so a String can
      // end up in a column of another class.
      if (aData != null && !type.getClassType ().isInstance (aData))
         throw new DataTypeException (0);

      store (aRow, aData);
   }

   @Override
   public void setString (int aRow, String aData) throws DataTypeException
   {
      if (aRow < 0)
         throw new DataTypeException (2);

      store (aRow, aData);
   }

   private void store (int aRow, Object aData)
   {
      // The array must grow before the write, or a row at or past numAllocated would index out of
      // bounds.
      if (aRow >= numAllocated)
         grow (aRow);

      dataCol[aRow] = aData;
      setRowCount (aRow);
   }

   /**
    * Grows the array in blocks of Type.GROW_SIZE so that it holds the given row.
    */
   @Override
   public void grow (int aNewSize)
   {
      // Always gives more room than aNewSize: with GROW_SIZE 100, numAllocated 0 and row 250, 0 +
      // (250/100 + 1) * 100 = 300.
      int newCapacity = numAllocated + ((aNewSize - numAllocated) / Type.GROW_SIZE + 1) * Type.GROW_SIZE;
      Object[] newCol = new Object[newCapacity];

      if (dataCol != null)
         System.arraycopy (dataCol, 0, newCol, 0, numRows);

      dataCol = newCol;
      numAllocated = newCapacity;
   }

   @Override
   public void copy (int aStart, int aStart2, int aRowCount)
   {
      // Source and target may overlap; the rows must lie within the allocated array, and numRows
      // is not changed.
      System.arraycopy (dataCol, aStart, dataCol, aStart2, aRowCount);
   }

   @Override
   public void clearTableData ()
   {
      // Dropping the array means the next store allocates afresh from GROW_SIZE.
      dataCol = null;
      numRows = 0;
      numAllocated = 0;
   }

   @Override
   public int getDefError ()
   {
      return DEF_ERROR_CODE;
   }
}
