package com.cs.software.engine.datastore.storage;

import com.cs.software.engine.datastore.DataIntf;
import com.cs.software.engine.datastore.TypeIntf;

/**
 * Data keeps the rows of one column. Each subclass stores the values of its kind in a growing
 * array: DataBlob the byte arrays, DataObject every other type.
 */
public abstract class Data implements DataIntf
{
   /** The number of rows set, up to the highest row written. */
   protected int numRows;
   /** The size of the storage array. */
   protected int numAllocated;
   /** The type of the column. */
   protected TypeIntf type;

   public Data (TypeIntf aType)
   {
      type = aType;
      numRows = 0;
      numAllocated = 0;
   }

   /**
    * Creates the row storage for a type.
    * 
    * @param aType The column type.
    * @return DataBlob for blobs, DataObject for the other field descriptor types.
    * @exception ClassNotFoundException Thrown for an unknown field descriptor type.
    */
   public static DataIntf createDataType (TypeIntf aType) throws ClassNotFoundException
   {
      int fieldType = aType.getFieldType ();
      if (fieldType == Type.FD_BLOB)
         return new DataBlob (aType);
      // FD_BLOB is taken above, so only codes above FD_BAD and below FD_BLOB reach object storage;
      // the rest are refused.
      if (fieldType <= Type.FD_BAD || fieldType > Type.FD_BLOB)
         throw new ClassNotFoundException ("Unknown Field Descriptor type " + fieldType);
      return new DataObject (aType);
   }

   /**
    * Raises the row count so that it covers the given row.
    * 
    * @param aRow Zero-relative row just written.
    */
   public void setRowCount (int aRow)
   {
      // Writing row 9 into empty storage makes numRows 10; writing an earlier row later never
      // lowers it.
      if (aRow >= numRows)
         numRows = aRow + 1;
   }

   /**
    * The raw byte array block; only blob storage has one.
    * 
    * @return null here.
    */
   public byte[][] getDataBlob ()
   {
      return null;
   }
}
