package com.cs.software.engine.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Access the environment variables of this process.
 */
public class EnvironmentVariables
  {
    private static final int DEF_ERROR_CODE = -9119;
    /**
     * Filled on the first call and cached for the life of the class, so later changes to the
     * environment are not seen.
     */
    private static Properties envVars;
    
    /**
     * Gets all the environment variables set for this session. Then it stores
     * it for further calls to it without having to access the environment again.
     * 
     * @return Properties of environment variables.
     */
    public static Properties getEnvVars()
    throws Throwable {
      // The check-then-set is not synchronized, so concurrent first calls may each build the map;
      // each result holds the same contents.
      if( envVars == null )
      {
        Map<String,String> envMap = System.getenv();
        if( envMap != null )
          {
            envVars = new Properties();
            for( Iterator<String> it=envMap.keySet().iterator(); it.hasNext(); )
              {
                String key = it.next();
                envVars.setProperty(key, envMap.get(key));
              }
          }
      }
        return envVars;
      } 
    
    /*********************************************************************************************
       Get the default error code.
     *********************************************************************************************/
    public int getDefError()
    {
      return DEF_ERROR_CODE;
    }
  }
