package com.cs.software.engine.datastore.storage;

import com.cs.software.api.DataStoreParamIntf;
import com.cs.software.engine.datastore.DataIntf;
import com.cs.software.engine.datastore.TypeIntf;

import java.text.Format;

/**
 * Type is a representation of a field inside of a data table. It is not actually the data, it just
 * tells how large the data is, what display format is used on the data, and what other types is
 * related to it.
 * <p>
 * For example: If there is a field called COST in the table FX_TRADE, there is an associated type
 * instance representing COST in FX_TRADE. That notation is this: FX_TRADE.COST. Say you were to look
 * up that type instance. You would find that it is a numeric data field, with a maximum width of 15
 * characters, of which 3 of them represent the mantissa. You would also see that it's display
 * format is $###,###,##.##.
 * <p>
 * The goal of this class is to be able to resolve all options for interpreting or presenting data
 * without have to create an access point to the data itself. Some of the data may be virtualized,
 * or presented in many different forms. This works very similar to a Class but it is only built
 * from the type of the data, not the data itself.
 * 
 */
public abstract class Type implements TypeIntf
{
   /** A list of vowels which is used for properly creating setter/getter parameter names */
   public static final String VOWELS = "aeoiuAEOIU";
   
   /**
    * The same value is kept in each storage class and returned by getDefError.
    */
   private static final int DEF_ERROR_CODE = -2838;
   
   /** The grow array size for growing the size of the data's list. */
   public static int GROW_SIZE = 10;
   
   // These need to be in order so we can refer to the tables
   // numerically
   public static final int FD_BAD = 0;
   /**
    * These values index FIELD_CLASS_NAMES and FIELD_BASE_TYPES, so a new code must be added at the
    * same position in both arrays.
    */
   public static final int FD_SHORT = 1;
   public static final int FD_INT4 = 2;
   public static final int FD_CHAR = 3;
   public static final int FD_STRING = 4;
   public static final int FD_DATETIME = 5;
   public static final int FD_FLOAT = 6;
   public static final int FD_DOUBLE = 7;
   public static final int FD_BOOLEAN = 8;
   public static final int FD_BIGDECIMAL = 9;
   public static final int FD_LONG = 10;
   public static final int FD_BLOB = 11;
   
   // No field descriptor type can have a size greater than this
   public static final int FD_MAXCHARS = 255;
   
   /**
    * Entry 11 for blobs is java.lang.Byte, which differs from the class name TypeBlob loads in
    * init.
    */
   public static String[] FIELD_CLASS_NAMES = { new String ("Bad Class Name"),
         new String ("java.lang.Short"), new String ("java.lang.Integer"),
         new String ("java.lang.Character"), new String ("java.lang.String"),
         new String ("java.util.Date"), new String ("java.lang.Float"),
         new String ("java.lang.Double"), new String ("java.lang.Boolean"),
         new String ("java.math.BigDecimal"), new String ("java.lang.Long"),
         new String ("java.lang.Byte") };
         
   /**
    * Base types are the source-level types written into generated setters by buildSetter.
    */
   public static String[] FIELD_BASE_TYPES = { new String ("Bad Class Name"),
         new String ("short"), new String ("int"), new String ("char"), new String ("String"),
         new String ("Calendar"), new String ("float"), new String ("double"),
         new String ("boolean"), new String ("java.math.BigDecimal"), new String ("long"),
         new String ("Blob") };
         
   /**
    * The instance of TypeIntf. By default this is the instance itself.
    */
   protected TypeIntf type;
   
   /**
    * Optional formatting style for display versions of the data.
    * 
    * @see java.text.DateFormat
    * @see java.text.NumberFormat
    */
   protected Format fieldFormat = null;
   
   /** Class name of field. In some cases virtual name */
   protected String fieldName;
   
   /** The name of the DB column in the DB for this type. Does not apply to in-memory tables. */
   protected String columnName;
   
   /** These are used to determine how to understand foreign data */
   protected String drvFieldName;
   protected int fieldNum;
   /**
    * Set by each subclass in init; getFieldTypeStr indexes the name tables with it, so an
    * out-of-range value throws.
    */
   protected int fieldType; // derived from field descriptor type indicated from child class
   protected int fieldSize; // bytes of data in field (how much data to store fixed size)
   protected boolean required;
   protected Class<?> typeClass;
   
   /**
    * These are used to cache the names of properties for auto-generation functions (getters and
    * setters). They are created on demand.
    */
   private String propertyName;
   /**
    * Cached on first use from fieldName and never cleared, so renaming the field later leaves the
    * old property names in place.
    */
   private String propertyNameCap;
   private String paramName;
   
   /** The position of the column in a table. Used on a DB table. Not used in in-memory tables. */
   protected int columnPosition;
   
   /**
    * In some cases, we do not want to trim the data returned from the db or anywhere else.
    * Defaults to true, meaning always trim.
    */
   private boolean trimFlag;
   
   /**
    * null constructor for overriding objects
    */
   public Type ()
   {
      // -1 marks a type not yet placed in a field list.
      fieldNum = -1;
      required = true; // Can't support null data by default
      
      propertyName = null;
      propertyNameCap = null;
      paramName = null;
      trimFlag = true;
      
      // Fill all the object instances
      setTypeIntf (this);
      // Goes through the overridable setSize, so each subclass decides the stored size; the base
      // version always stores -1.
      setSize (-1);
      
      // init runs inside the superclass constructor, before subclass field initialisers, so it
      // must only set fields declared here.
      init ();
   }
   
   /**
    * Create the Type instance from an existing Type instance.
    * 
    * @param aType The Type instance to copy and customize.
    */
   public Type (TypeIntf aType)
   {
      // Does not copy the format, column name, column position or the TypeIntf link; type stays
      // null unless set later.
      fieldNum = aType.getFieldNumber ();
      fieldName = aType.getFieldName ();
      drvFieldName = aType.getDriverFieldName ();
      required = aType.isRequired ();
      
      propertyName = null;
      propertyNameCap = null;
      paramName = null;
      trimFlag = aType.isTrimFlag ();
      
      setSize (aType.getFieldSize ());
      init ();
   }
   
   /**
    * Construct a field object with the arguments provided. Mostly used by case inspection statements
    * inside of createFieldType.
    * 
    * @param aFieldNum The numeric position of this field in the field list
    * @param aFieldName The system assigned field name
    * @param aDriverFieldName The field name on the DB, if applicable
    * @param aFieldSize The number of bytes in the column's data, not including overhead
    * @param aRequired true if the application requires a column value
    */
   protected Type (int aFieldNum, String aFieldName, String aDriverFieldName, int aFieldSize,
         boolean aRequired)
   {
      fieldNum = aFieldNum;
      // A null field or driver name throws NullPointerException here.
      fieldName = new String (aFieldName);
      drvFieldName = new String (aDriverFieldName);
      required = aRequired;
      
      trimFlag = true;
      propertyName = null;
      propertyNameCap = null;
      paramName = null;
      
      setSize (aFieldSize);
      init ();
   }
   
   public boolean isTrimFlag ()
   {
      return trimFlag;
   }
   
   public void setTrimFlag (boolean aTrimFlag)
   {
      trimFlag = aTrimFlag;
   }
   
   /**
    * Creates an instance of a Type (either a driver type, or a class/virtual type).
    * 
    * @param aFieldNum The column number in the table reference for this type.
    * @param aFieldName The name of the field.
    * @param aDriverFieldName The field name in the table.
    * @param aFieldType The type of the field.
    * @param aFieldSize The size of the field (number of bytes).
    * @param aRequired TRUE if the field must contain data, FALSE if null will be allowed.
    * @exception java.lang.ClassNotFoundException Thrown when the field type is not found.
    * @return An instance of the data type created by the passed parameters.
    */
   public static TypeIntf createFieldType (int aFieldNum, String aFieldName,
         String aDriverFieldName, int aFieldType, int aFieldSize, boolean aRequired)
         throws ClassNotFoundException
   {
      TypeIntf type = null;
      
      // Code 0 (FD_BAD) and any unknown code fall to the default and throw.
      switch (aFieldType)
      {
         case FD_SHORT:
            type = new TypeShort (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         case FD_INT4:
            type = new TypeInt (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         case FD_CHAR:
            type = new TypeChar (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         case FD_STRING:
            type = new TypeString (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         case FD_DATETIME:
            type = new TypeDate (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         case FD_FLOAT:
            type = new TypeFloat (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         case FD_DOUBLE:
            type = new TypeDouble (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         case FD_BOOLEAN:
            type = new TypeBoolean (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         case FD_BIGDECIMAL:
            type = new TypeBigDecimal (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         case FD_LONG:
            type = new TypeLong (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         case FD_BLOB:
            type = new TypeBlob (aFieldNum, aFieldName, aDriverFieldName, aFieldSize, aRequired);
            break;
         default:
            throw new ClassNotFoundException ("Unknown Field Descriptor type");
      }
      
      return type;
   }
   
   public void setDataIntf (DataIntf aData)
   {
   }
   
   /**
    * Get Java class name
    * 
    * @return The class name for this field.
    */
   public String getFieldTypeStr ()
   {
      // Relies on fieldType being a valid index set by init.
      return FIELD_CLASS_NAMES[fieldType];
   }
   
   /**
    * Get the field base type
    * 
    * @return The base type of the field for property access functions
    */
   public String getFieldTypeBaseStr ()
   {
      return FIELD_BASE_TYPES[fieldType];
   }
   
   /**
    * Get formatter, if used. Assume display format for numbers.
    * 
    * @return java.lang.Object Formatter (SimpleDateFormat) for dates, (DecimalFormat) for numbers.
    * @see java.text.DateFormat
    * @see java.text.NumberFormat
    */
   public Format getFormat ()
   {
      return fieldFormat;
   }
   
   /**
    * Set the the field format.
    * 
    * @param aFormat The format to use for printing this data.
    */
   public void setFormat (Format aFormat)
   {
      fieldFormat = aFormat;
   }
   
   /**
    * Initialize any other fields. Child class may implement this if required
    */
   public abstract void init ();
   
   /**
    * Set the size - children may override if it depends on parameters
    * 
    * @param aFieldSize Field size
    */
   public void setSize (int aFieldSize)
   {
      // Ignores the argument in the base class; only subclasses that override store a real size.
      fieldSize = -1;
   }
   
   /**
    * Get the fieldSize
    * 
    * @return The fieldSize of this Type.
    */
   public int getFieldSize ()
   {
      return fieldSize;
   }
   
   /**
    * Get the fieldName
    * 
    * @return The fieldName.
    */
   public String getFieldName ()
   {
      return fieldName;
   }
   
   /**
    * Set the fieldName.
    * 
    * @param aFieldName The fieldName.
    */
   public void setFieldName (String aFieldName)
   {
      fieldName = new String (aFieldName);
   }
   
   /**
    * Obtains the Property Name based on the Field Name used in this data storage engine.
    * 
    * @return The Property Name for the object's Getter/Setter.
    */
   public String getPropertyName ()
   {
      if (propertyName == null)
      {
         // An empty field name throws StringIndexOutOfBoundsException here.
         String first = new String () + fieldName.charAt (0);
         propertyName = first.toLowerCase () + fieldName.substring (1);
      }
      
      return propertyName;
   }
   
   /**
    * Obtains the Property Name based on the Field Name used in this data storage engine. The first
    * letter in the string is capitalized
    * 
    * @return The Property Name for the object's Getter/Setter.
    */
   public String getPropertyNameCap ()
   {
      if (propertyNameCap == null)
      {
         String first = new String () + fieldName.charAt (0);
         propertyNameCap = first.toUpperCase () + fieldName.substring (1);
      }
      
      return propertyNameCap;
   }
   
   /**
    * Obtain the parameter name based on the field name.
    * 
    * @return The parameter name which is used on the setters in this data storage engine.
    */
   public String getParamName ()
   {
      if (paramName == null)
      {
         String capName = getPropertyNameCap ();
         
         // Chooses "an" before a vowel: field "Amount" gives "anAmount", field "cost" gives
         // "aCost".
         if (VOWELS.indexOf (capName.charAt (0)) > -1)
            paramName = new String ("an" + capName);
         else
            paramName = new String ("a" + capName);
      }
      
      return paramName;
   }
   
   /**
    * Get the name of the field in the external driver.
    * 
    * @return The field name in the external driver.
    */
   public String getDriverFieldName ()
   {
      return drvFieldName;
   }
   
   /**
    * Set the driver fieldName.
    * 
    * @param aDriverFieldName The driver fieldName. Usually the name of a field in a table.
    */
   public void setDriverFieldName (String aDriverFieldName)
   {
      drvFieldName = new String (aDriverFieldName);
   }
   
   /**
    * Get the type
    * 
    * @return The integer representation of this object's class
    */
   public int getFieldType ()
   {
      return fieldType;
   }
   
   /**
    * Get the fieldNum
    * 
    * @return The fieldNum.
    */
   public int getFieldNumber ()
   {
      return fieldNum;
   }
   
   /**
    * Set the field position in its corresponding class
    * 
    * @param aFieldNumber The fieldNum.
    */
   public void setFieldNumber (int aFieldNumber)
   {
      fieldNum = aFieldNumber;
   }
   
   /**
    * Is a value required in this column
    * 
    * @return TRUE if the field must contain data, FALSE if null will be allowed.
    */
   public boolean isRequired ()
   {
      return required;
   }
   
   /**
    * Set the required to either TRUE or FALSE
    * 
    * @param aRequired Means required or not.
    */
   public void setRequired (boolean aRequired)
   {
      required = aRequired;
   }
   
   /**
    * Get the class
    * 
    * @return The Class, or java class type
    */
   public Class<?> getClassType ()
   {
      return typeClass;
   }
   
   /**
    * Get the class name of this field type
    * 
    * @return The class name corresponding to this field type
    */
   public String getClassName ()
   {
      // Throws NullPointerException if init could not load the class.
      return typeClass.getName ();
   }
   
   /**
    * Build the setter property function. This turns into a Java copy, and assignment / comparisons
    * are done. Basically it allows you to create setter stubs for an in-memory Java class.
    * 
    * @param aPropertyName The name of the property
    * @param aPropertyNameCap The name of the property with the first character capped
    * @param aParamName The name of the parameter passed to the function
    * @return The function definition as a String
    */
   public String buildSetter (String aPropertyName, String aPropertyNameCap, String aParamName)
   {
      StringBuilder buf = new StringBuilder ("");
      
      // Construct a setter function
      buf.append ("   public void set" + aPropertyNameCap + " (" + getFieldTypeBaseStr ()
            + " " + aParamName + ")\n");
      buf.append ("   {\n");
      
      // The generated code expects an action field and a GenObject class with these constants in
      // the target class.
      buf.append ("      if (action == GenObject.ACTION_NONE)\n");
      buf.append ("         this.setAction (GenObject.ACTION_INSERT);\n");
      buf.append ("      else\n");
      buf.append ("         this.setAction (GenObject.ACTION_UPDATE);\n\n");
      
      // buildSetField is declared in TypeIntf; subclasses provide the assignment text.
      buf.append (buildSetField ("      ", aPropertyName, aParamName));
      buf.append ("   }\n");
      
      return buf.toString ();
   }
   
   /**
    * Build the setter property function. This builds a function that takes a string and converts it
    * to whatever data type to be stored. A function is created for each type for doing this
    * automatically.
    * 
    * @param aPropertyName The name of the property
    * @param aPropertyNameCap The name of the property with the first character capped
    * @param aParamName The name of the parameter passed to the function
    * @return The function definition as a String
    */
   public String buildSetString (String aPropertyName, String aPropertyNameCap, String aParamName)
   {
      StringBuilder buf = new StringBuilder ("");
      
      // Construct a setter function
      buf.append ("   public void set" + aPropertyNameCap + " (String " + aParamName + ")\n");
      buf.append ("   {\n");
      
      buf.append ("      if (action == GenObject.ACTION_NONE)\n");
      buf.append ("         this.setAction (GenObject.ACTION_INSERT);\n");
      buf.append ("      else\n");
      buf.append ("         this.setAction (GenObject.ACTION_UPDATE);\n\n");
      
      // Calls the int overload with an indent of 6 spaces, matching the method body indent written
      // above.
      buf.append (buildSetString (6, aPropertyName, aParamName));
      buf.append ("   }\n");
      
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
   public abstract String buildSetFieldStr (String anIndent, String aPropertyName, String aData);
   
   /**
    * Builds the statements that assign a string value to the property, handling null.
    * 
    * @param anIndent The number of indentation spaces used within this code section.
    * @param aPropertyName The name of the property
    * @param aData The data for this expression.
    * @return The statements as a String
    */
   public abstract String buildSetString (int anIndent, String aPropertyName, String aData);
   
   /**
    * Builds a condition for doing a standard check for null
    * 
    * @param aPropertyName The name of the property
    * @return The expression that tests for null.
    */
   public abstract String buildNullExpression (String aPropertyName);
   
   /**
    * Indicate if this particular object can be converted to a string internally.
    * 
    * @return TRUE if the data can be converted to a string internally, FALSE otherwise.
    */
   public boolean isStringReturned ()
   {
      return true;
   }
   
   /**
    * Obtain the string to use for this property in the case statement of the getString function in
    * the generated derived classes.
    * 
    * @param aPropertyName The name of the property as it appears in the generated code.
    * @return The string representation of this object.
    */
   public String getStringConversion (String aPropertyName)
   {
      return "";
   }
   
   /**
    * Sets the type instance to which this instance is associated to.
    * 
    * @param aType The type to associate with this instance.
    */
   public void setTypeIntf (TypeIntf aType)
   {
      type = aType;
   }
   
   /**
    * Get the type that can handle this field.
    * 
    * @return The type of interface required to process this field.
    */
   public TypeIntf getTypeIntf ()
   {
      return type;
   }
   
   /**
    * Sets the column position.
    * 
    * @param aColumnPosition The column posistion for this fields (zero relative).
    */
   public void setColumnPosition (int aColumnPosition)
   {
      columnPosition = aColumnPosition;
   }
   
   /**
    * Obtains the column position.
    * 
    * @return columnPosition The column position (zero relative).
    */
   public int getColumnPosition ()
   {
      return columnPosition;
   }
   
   /**
    * Obtains the column name.
    * 
    * @return columnName The column name.
    */
   public String getColumnName ()
   {
      return columnName;
   }
   
   /**
    * Sets the column name.
    * 
    * @param aColumnName The column name.
    */
   public void setColumnName (String aColumnName)
   {
      columnName = new String (aColumnName);
   }
   
   /**
    * Create a DB parameter for use in SQL_DB queries and updates.
    * 
    * @return A DB parameter representing this type or null if not enabled.
    */
   public DataStoreParamIntf createDBParam ()
   {
      // Null means no DB parameter support unless a subclass overrides it.
      return null;
   }
   
   /**
    * Obtain the global failure data code.
    * 
    * @return The global failure data code.
    */
   public int getDefError ()
   {
      return DEF_ERROR_CODE;
   }
}
