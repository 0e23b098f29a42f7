package com.cs.software.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Values shared by the whole engine: the name of the MySQL connection pool and the class that
 * hashes and encrypts passwords.
 */
public class Variables
  {
    private static final int DEF_ERROR_CODE = -9119;
    private static Logger cat = LoggerFactory.getLogger(Variables.class.getName());

    /** Name of the MySQL connection pool; TimerEngine.main registers it. */
    public static final String DS_MYSQL = "MyTest";

    /** Class name of the GenPasswordIntf; the config's "EncryptClassName" replaces it. */
    public static String PASSWORD_CLASS = "com.cs.software.engine.util.key.DatabasePWDEncryption";

    /**
     * Creates the password class named by PASSWORD_CLASS.
     *
     * @return the password class, or null when it cannot be created.
     */
    public static GenPasswordIntf getPasswordClass()
      {
        try
          {
            // Each call builds a new instance by reflection, so the class needs a public no-arg
            // constructor and must implement GenPasswordIntf.
            return (GenPasswordIntf)Class.forName(PASSWORD_CLASS).getDeclaredConstructor().newInstance();
          }
        catch (Exception e)
          {
            // Any failure, a class that is not a GenPasswordIntf included, gives null, so callers
            // must check the result.
            cat.warn("Cannot create password class " + PASSWORD_CLASS, e);
            return null;
          }
      }

    public int getDefError()
      {
        return DEF_ERROR_CODE;
      }
  }
