package com.cs.software.api;

/**
 * Reversible encryption of a text, such as the database password of the config file.
 */
public interface StringEncryptionIntf
  {
    public String encryptString(String aText);

    /**
     * Reverses encryptString: decryptString(encryptString(t)) gives back t.
     */
    public String decryptString(String aText);
  }
