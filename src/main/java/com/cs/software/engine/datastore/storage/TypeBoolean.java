package com.cs.software.engine.datastore.storage;

/**
 * Used with objects defining TRUE / FALSE data (char fields, etc).
 * 
 */
public class TypeBoolean extends Type
{
   private static final int DEF_ERROR_CODE = -2838;
   
   /**
    * Call-back constructor
    */
   public TypeBoolean ()
   {
   }
   
   /**
    * Construct a field object of class Boolean with the arguments provided. Mostly used by case
    * inspection statements inside of createFieldType.
    * 
    * @param aFieldNum The numeric position of this field in the field list
    * @param aFieldName The system assigned field name
    * @param aDriverFieldName The field name on the DB, if applicable
    * @param aFieldSize The number of bytes in the column's data, not including overhead
    * @param aRequired true if the application requires a column value
    */
   protected TypeBoolean (int aFieldNum, String aFieldName, String aDriverFieldName, int aFieldSize,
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
         fieldType = FD_BOOLEAN;
         // A failed class load is swallowed, leaving typeClass null.
         typeClass = Class.forName ("java.lang.Boolean");
      }
      catch (ClassNotFoundException e)
      {
      }
   }
   
   /**
    * Init the field size. Booleans always have a size of 1.
    * 
    * @param aFieldSize Field size
    */
   @Override
   public void setSize (int aFieldSize)
   {
      // The size is always 1, whatever the caller or column metadata passes.
      fieldSize = 1;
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
      // Null input gives false, so null and false cannot be told apart after setting.
      buf.append ("   " + aPropertyName + " = false;\n");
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
      // The Boolean string constructor gives true only for "true" in any case; every other string,
      // including "1" or "Y", gives false.
      return new String (anIndent + aPropertyName + " = new Boolean (" + aData
            + ").booleanValue ();\n");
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
      // The typed setter takes a primitive boolean and assigns it directly.
      return new String (anIndent + aPropertyName + " = " + aData + ";\n");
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
      // The generated test is true only when the value is true, so false counts as no value.
      return new String ("(" + aPropertyName + " != false)");
   }
   
   @Override
   public int getDefError ()
   {
      return DEF_ERROR_CODE;
   }
}
