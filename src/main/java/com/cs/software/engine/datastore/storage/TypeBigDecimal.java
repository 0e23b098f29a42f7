package com.cs.software.engine.datastore.storage;

/**
 * Used with BigDecimals.
 * 
 */
public class TypeBigDecimal extends Type
{
   /**
    * Same error code as every other storage class.
    */
   private static final int DEF_ERROR_CODE = -2838;
   
   /**
    * Call-back constructor
    */
   public TypeBigDecimal ()
   {
   }
   
   /**
    * Construct a field object of class BigDecimal with the arguments provided. Mostly used by case
    * inspection statements inside of createFieldType.
    * 
    * @param aFieldNum The numeric position of this field in the field list
    * @param aFieldName The system assigned field name
    * @param aDriverFieldName The field name on the DB, if applicable
    * @param aFieldSize The number of bytes in the column's data, not including overhead
    * @param aRequired true if the application requires a column value
    */
   protected TypeBigDecimal (int aFieldNum, String aFieldName, String aDriverFieldName,
         int aFieldSize, boolean aRequired)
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
         fieldType = FD_BIGDECIMAL;
         // A load failure is swallowed, leaving typeClass null so getClassName would later throw.
         typeClass = Class.forName ("java.math.BigDecimal");
      }
      catch (ClassNotFoundException e)
      {
      }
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
      // The generated setter stores zero rather than null for a null string, so null cannot be
      // told apart from zero afterwards.
      buf.append ("   " + aPropertyName + " = new java.math.BigDecimal (0.0);\n");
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
      // The generated code parses the string with the BigDecimal string constructor, which throws
      // NumberFormatException on bad input.
      return new String (anIndent + aPropertyName + " = new java.math.BigDecimal (" + aData
            + ");\n");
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
      // Used for the typed setter, where the parameter is already a BigDecimal.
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
      // Zero, which buildSetString stores for a null string, counts as no value, as for the other
      // numeric types.
      return new String ("(" + aPropertyName + " != null && " + aPropertyName + ".signum () != 0)");
   }
   
   @Override
   public int getDefError ()
   {
      return DEF_ERROR_CODE;
   }
}
