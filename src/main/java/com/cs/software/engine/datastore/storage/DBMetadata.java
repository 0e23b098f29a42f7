package com.cs.software.engine.datastore.storage;

import com.cs.software.engine.datastore.DataIntf;
import com.cs.software.engine.datastore.TypeBaseIntf;
import com.cs.software.engine.datastore.TypeDBIntf;
import com.cs.software.engine.datastore.TypeIntf;

import java.util.ArrayList;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DBMetadata takes the TypeDB data and builds a Type representation from it. It contains the data
 * associated with a specific database table.
 * 
 */
public class DBMetadata extends Metadata
{
   /**
    * Shared by all instances; only warnings from initData go through it.
    */
   private static Logger logger = LoggerFactory.getLogger (DBMetadata.class.getName ());
   private static final int DEF_ERROR_CODE = -2838;
   
   /**
    * Driver number 1 is fixed for every table built this way, so copies made by clone carry the
    * same value.
    */
   public DBMetadata (String aClassName)
   {
      super (aClassName);
      driverNum = 1;
   }
   
   /**
    * Create a copy of this object.
    * 
    * @return An object that is a copy of this object
    */
   @Override
   public Object clone ()
   {
      // create an instance of the object
      DBMetadata md = new DBMetadata (getClassName ());
      
      // Fill all the Type instances for the class
      for (int i = 0; i < typeByNum.size (); i++)
      {
         // A column whose type cannot be resolved is dropped from the copy without notice, so the
         // clone can hold fewer fields than the original.
         try
         {
            // Clone the old typeBase instance. Only clone if it isn't NULL.
            TypeDBIntf typeDB = (TypeDBIntf) typeByNum.get (i);
            if (typeDB != null)
            {
               // Clone the existing instance
               TypeDBIntf typeDBnew = (TypeDBIntf) typeDB.clone ();
               // setupField rebuilds the TypeIntf from the cloned descriptor, so the copy gets
               // fresh field numbers, names and sizes rather than shared ones.
               md.setupField (typeDBnew);
            }
         }
         catch (ClassNotFoundException e)
         {
         }
      }
      return md;
   }
   
   /**
    * Set the field descriptor for the table metadata.
    * 
    * @param aType TypeDBIntf representing the type.
    */
   public void setupField (TypeDBIntf aType) throws ClassNotFoundException
   {
      // A new TypeIntf is built for each call and then filled from the column description, so
      // settings made only on the previous one are lost except the trim flag.
      TypeIntf type = aType.initTypeIntf ();
      
      // Field number follows the column position, so it stays in step with the ordinal list only
      // if columns are added in position order.
      type.setFieldNumber (aType.getColumnPosition ());
      type.setFieldName (aType.getColumnName ());
      type.setDriverFieldName (aType.getColumnName ());
      type.setSize (aType.getLength ());
      // A column that allows null needs no value.
      type.setRequired (!aType.isNullAllowed ());
      // The trim flag is read from the TypeIntf attached before setTypeIntf replaces it, so this must
      // run first.
      type.setTrimFlag (aType.getTypeIntf ().isTrimFlag ());
      aType.setTypeIntf (type);
      
      // First add to ordinal array
      typeByNum.add (aType);
      
      // Then add to hash
      typeByName.put (aType.getColumnName (), aType);
   }
   
   /**
    * Delete the named field
    * 
    * @param aFieldName The field to delete
    */
   @Override
   public void deleteField (String aFieldName)
   {
      // A new list is built rather than removing in place, so positions after the deleted field
      // can be renumbered in the same pass.
      ArrayList<TypeBaseIntf> remaining = new ArrayList<TypeBaseIntf> ();
      TypeIntf type;
      TypeBaseIntf typeBase;
      boolean found = false;
      for (int i = 0; i < typeByNum.size (); i++)
      {
         typeBase = typeByNum.get (i);
         type = typeBase.getTypeIntf ();
         
         // Matches on field name, not column name, while the hash below is keyed by column name;
         // the two must agree for both lists to stay in step.
         if (type.getFieldName ().equals (aFieldName)) // found the field
         {
            found = true;
            continue;
         }
         else if (found) // We have already found the field
         {
            // Decrement anything after this field by one.
            int colPos = typeBase.getColumnPosition () - 1;
            // Example: deleting position 2 of columns 0..4 turns positions 3 and 4 into 2 and 3,
            // keeping positions contiguous and equal to list index.
            typeBase.setColumnPosition (colPos);
            type.setFieldNumber (colPos);
         }
         
         // Then add to ordinal array
         remaining.add (typeBase);
      }
      // If no field matched, the list is replaced by an identical copy and no position changes.
      typeByNum = remaining;
      
      // Then remove from hash
      typeByName.remove (aFieldName);
   }
   
   /**
    * Initialize the data fields in the object. This creates a Data for each type defined then adds
    * it to the dataFields Hashtable.
    * 
    * @param aDataFields The hash of field names to data values for processing a row of data.
    */
   @Override
   public void initData (Hashtable<String, DataIntf> aDataFields)
   {
      // Each row buffer is keyed by field name, so two fields with the same name leave only the
      // last buffer in the map, while each descriptor still keeps its own.
      for (int i = 0; i < typeByNum.size (); i++)
      {
         TypeBaseIntf typeDB = typeByNum.get (i);
         
         try
         {
            TypeIntf type = typeDB.getTypeIntf ();
            DataIntf data = Data.createDataType (type);
            typeDB.setDataIntf (data);
            aDataFields.put (type.getFieldName (), data);
         }
         catch (ClassNotFoundException cnfe)
         {
            // Without debug logging only the message is logged; with it the full stack trace is
            // kept. A failing column is skipped and gets no data buffer.
            if (!logger.isDebugEnabled ())
               logger.warn ("Redirecting exception to log file: " + cnfe);
            else
               logger.warn ("Redirecting exception to log file: ", cnfe);
         }
      }
   }
   
   /**
    * Get Type instance indicated by the aFieldName parameter.
    * 
    * @param aFieldName The field name of the Type you wish to obtain. Do not use this unless you
    *           know the driver name! This should only be used by the Set type methods and the getType
    *           (int aCol) method.
    * @return The Type object.
    * @see TypeIntf
    */
   @Override
   public TypeIntf getType (String aFieldName)
   {
      TypeBaseIntf type = getTypeBase (aFieldName);
      // An unknown name gives null from getTypeBase, so this throws NullPointerException rather
      // than returning null.
      return type.getTypeIntf (); // Return the class descriptor, not the driver descriptor
   }
   
   /**
    * Get Type instance indicated by the aCol parameter.
    * 
    * @param aCol The index of the Type you wish to obtain.
    * @return The Type object.
    * @see TypeIntf
    */
   @Override
   public TypeIntf getType (int aCol)
   {
      TypeBaseIntf type = getTypeBase (aCol);
      // An out-of-range column gives null from getTypeBase, so this throws NullPointerException.
      return type.getTypeIntf (); // Return the class descriptor, not the driver descriptor
   }
   
   /**
    * Get the type base registered under a field name.
    * 
    * @param aFieldName The field name to look up.
    * @return The type base, or null if not found.
    */
   @Override
   public TypeBaseIntf getTypeBase (String aFieldName)
   {
      return typeByName.get (aFieldName);
   }
   
   /**
    * Get the type base at a column index.
    * 
    * @param aCol The zero-relative column index.
    * @return The type base, or null if the index is out of range.
    */
   @Override
   public TypeBaseIntf getTypeBase (int aCol)
   {
      // Out-of-range indexes give null instead of throwing, unlike the List it reads.
      if (aCol < 0 || aCol >= typeByNum.size ())
         return null;
      
      return typeByNum.get (aCol);
   }
   
   @Override
   public int getDefError ()
   {
      return DEF_ERROR_CODE;
   }
}
