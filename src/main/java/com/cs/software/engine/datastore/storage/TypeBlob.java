package com.cs.software.engine.datastore.storage;

/**
 * Used with objects defining binary data (Blob fields). Note: This is only a virtual object
 * representation.
 * 
 */
public class TypeBlob extends Type
{
   private static final int DEF_ERROR_CODE = -2838;
   
   /**
    * Call-back constructor
    */
   public TypeBlob ()
   {
   }
   
   /**
    * Construct a field object of class Blob with the arguments provided. Mostly used by case
    * inspection statements inside of createFieldType.
    * 
    * @param aFieldNum The numeric position of this field in the field list
    * @param aFieldName The system assigned field name
    * @param aDriverFieldName The field name on the DB, if applicable
    * @param aFieldSize The number of bytes in the column's data, not including overhead
    * @param aRequired true if the application requires a column value
    */
   protected TypeBlob (int aFieldNum, String aFieldName, String aDriverFieldName, int aFieldSize,
         boolean aRequired)
   {
      super (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
   }
   
   /**
    * Call-back intended for Type encapsulation. Override this method for FieldSize sensitive types
    */
   @Override
   public void init ()
   {
      try
      {
         fieldType = FD_BLOB;
         // The class of a byte array ("[B"), the value DataBlob.setObject checks against.
         typeClass = Class.forName ("[B");
      }
      catch (ClassNotFoundException e)
      {
      }
   }
   
   /**
    * Set the field size to the given value.
    * 
    * @param aFieldSize Field size
    */
   @Override
   public void setSize (int aFieldSize)
   {
      // Blobs keep the caller's size, unlike the base class which always stores -1.
      fieldSize = aFieldSize;
   }
   
   /**
    * Builds a statement statement for doing a standard assignment.
    * 
    * @param anIndent The string of indentation spaces used within this code section.
    * @param aPropertyName The name of the property
    * @param aData The data for this expression.
    * @return The statement as a String
    */
   @Override
   public String buildSetString (int anIndent, String aPropertyName, String aData)
   {
      StringBuilder indent = new StringBuilder ("");
      StringBuilder buf = new StringBuilder ("");
      
      // Build indentation
      for (int i = 0; i < anIndent; i++)
         indent.append (" ");
      
      // Construct a setter function
      buf.append (indent.toString ());
      buf.append ("if (" + aData + " == null)\n");
      buf.append (indent.toString ());
      // Null input leaves the property null, which the generated null check then reports as no
      // value.
      buf.append ("   " + aPropertyName + " = null;\n");
      buf.append (indent.toString ());
      buf.append ("else\n");
      buf.append (indent.toString ());
      buf.append (buildSetFieldStr (indent.toString () + "   ", aPropertyName, aData));
      
      return buf.toString ();
   }
   
   /**
    * Builds a statement statement for doing a standard assignment.
    * 
    * @param anIndent The string of indentation spaces used within this code section.
    * @param aPropertyName The name of the property
    * @param aData The data for this expression.
    * @return The statement as a String
    */
   @Override
   public String buildSetFieldStr (String anIndent, String aPropertyName, String aData)
   {
      // The generated assignment copies the string with new String.
      return new String (anIndent + aPropertyName + " = new String (" + aData + ");\n");
   }
   
   /**
    * Builds a statement statement for doing a standard assignment.
    * 
    * @param anIndent The string of indentation spaces used within this code section.
    * @param aPropertyName The name of the property
    * @param aData The data for this expression.
    * @return The statement as a String
    */
   public String buildSetField (String anIndent, String aPropertyName, String aData)
   {
      // The typed setter also assigns through new String, so the generated property must be able
      // to take a String.
      return new String (anIndent + aPropertyName + " = new String (" + aData + ");\n");
   }
   
   /**
    * Builds a condition for doing a standard check for null
    * 
    * @param aPropertyName The name of the property
    * @return The expression that tests for null.
    */
   @Override
   public String buildNullExpression (String aPropertyName)
   {
      // The generated expression is true only for a non-null reference.
      return new String ("(" + aPropertyName + " != null)");
   }
   
   @Override
   public int getDefError ()
   {
      return DEF_ERROR_CODE;
   }
}
