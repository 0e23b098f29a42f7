package com.cs.software.engine.util;

import com.cs.software.api.FileUtilIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.schema.SchemaConfig;
import com.cs.software.engine.schema.SchemaConfigIntf;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.StringWriter;
import java.util.Map;

/**
 * Handles reading and writing of JSON files.
 * <br>
 * This does simple file reading and writing of files.
 */
public class JSONUtil
  {
    private static final int        DEF_ERROR_CODE = -9119;
    /**
     * Shared static state: once set, the path-based loader returns early and never reloads.
     */
    public static SchemaConfigIntf  schemaConfigIntf;
    protected static CloudFactory   cloudFactory;
    public static String            configBucket;
    
    /**
     * Path has the main schemaConfigFileName for the
     * schema setup on schema config class members.
     * 
     * @param aPath
     * @throws Exception
     */
    public static void setSchemaConfigFile( final String aPath )
        throws Exception
    {
      // Only the first successful load takes effect; later paths are ignored.
      if( schemaConfigIntf != null )
      {
        return;
      }
      if( cloudFactory == null )
      {
        cloudFactory = CloudFactory.getInstance();
      }
      /* Get file using cloud factory connector here. */
      FileUtilIntf fileUtil = (FileUtilIntf) cloudFactory.getCloudService(CloudFactory.CLOUD_SERVICE_FILE);
      // configBucket must be set before this call because the file service reads it here.
      fileUtil.setBucketName(configBucket);
      fileUtil.setFileName(aPath);
      byte jsonData[] = fileUtil.getFileBytes();
      ObjectMapper objectMapper = new ObjectMapper();
      schemaConfigIntf = objectMapper.readValue(jsonData, SchemaConfig.class);
      // Builds the table map before any lookups, then applies the password class and cloud file
      // settings from the same config.
      schemaConfigIntf.buildTableMap(); // build map for quick processing to
                                 // avoid multiple loop searching done by direct access.
      Map<String, String> dbMap = schemaConfigIntf.getDatabaseMap();
      if( dbMap != null )
      {
        String passwordClass = dbMap.get("EncryptClassName");
        if( passwordClass != null && ! passwordClass.isEmpty() )
        {
          Variables.PASSWORD_CLASS = passwordClass;
        }
      }
      CloudFactory.setCloudFileService(schemaConfigIntf.getCloudFileMap());
}
    
    /**
     * Data is the bytes from other source like streams.
     * <br>
     *
     * @param aJsonData
     * @throws Exception
     */
    public static void setSchemaConfigFile( final byte aJsonData[] )
        throws Exception
    {
      ObjectMapper objectMapper = new ObjectMapper();
      schemaConfigIntf = objectMapper.readValue(aJsonData, SchemaConfig.class);
      schemaConfigIntf.buildTableMap(); // build map for quick processing to
                                 // avoid multiple loop searching done by direct access.
      Map<String, String> dbMap = schemaConfigIntf.getDatabaseMap();
      if( dbMap != null )
      {
        String passwordClass = dbMap.get("EncryptClassName");
        if( passwordClass != null && ! passwordClass.isEmpty() )
        {
          Variables.PASSWORD_CLASS = passwordClass;
        }
      }
      CloudFactory.setCloudFileService(schemaConfigIntf.getCloudFileMap());
    }
    
    /**
     * Converts an object into an indented JSON string.
     * 
     * @param aDataObject object to convert.
     * @return JSON string of the object.
     * @throws Exception
     */
    public static String getJSONData( Object aDataObject )
        throws Exception
    {
      ObjectMapper objectMapper = new ObjectMapper();
      objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
      StringWriter stringWriter = new StringWriter();
      objectMapper.writeValue(stringWriter, aDataObject);
      return stringWriter.toString();
    }
    
    /**
     * Gets an object from the bytes data with its class attributes are on class.
     * 
     * @param aJsonData JSON data in bytes.
     * @param aClass Class for the JSON objects. Must be mapped like annotations.
     * @return an object of type Object.
     * @throws Exception
     */
    public static Object getObjectFromData( byte aJsonData[], Class<?> aClass )
        throws Exception
    {
      ObjectMapper objectMapper = new ObjectMapper();
      return objectMapper.readValue(aJsonData, aClass);
    }
   /**
    * Convert a java string into and escape JSON format string.
    * 
    * @param aData string to escape.
    * @return escaped string, or null if aData is null.
    */
   public static String convertToJSON( String aData )
   {
     if( aData == null ) return aData;
     StringBuffer str = new StringBuffer();  
     // aData is already known to be non-null here, so len is always its length.
     int len = (aData!=null) ? aData.length() : 0;  
     for ( int i = 0; i < len; i++){  
         char ch = aData.charAt(i);  
         // Non-ASCII characters and the control characters that have no short escape below are
         // written as four-digit hex escapes, so the output stays valid JSON.
         if( ch >= 0x7F || ( ch < 0x20 && "\b\f\n\r\t".indexOf(ch) < 0 ) )
         {
           // The "000" prefix pads short hex strings, and the last four chars are kept, so e9
           // turns into 000e9 and then 00e9.
           String t = "000" + Integer.toHexString(ch);
             str.append("\\u" + t.substring(t.length() - 4));  
         }
         else
         {
           switch (ch){  
               case '\"':  
                   str.append("\\\"");  
                   break;  
               case '\\':  
                   str.append("\\\\");  
                   break;  
               // Escaping '/' is optional in JSON but still valid.
               case '/':  
                   str.append("\\/");  
                   break;  
               case '\b':  
                   str.append("\\b");  
                   break;  
               case '\f':  
                   str.append("\\f");  
                   break;  
               case '\n':  
                   str.append("\\n");  
                   break;  
               case '\r':  
                   str.append("\\r");  
                   break;  
               case '\t':  
                   str.append("\\t");  
                   break;  
               default:  
                   str.append(ch);  
           }  
         }
     }
     return str.toString();  
   }
    
    /*********************************************************************************************
       Get the default error code.
     *********************************************************************************************/
    public int getDefError()
    {
      return DEF_ERROR_CODE;
    }
}
