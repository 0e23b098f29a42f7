package com.cs.software.api;

/**
 * One-way password hashing and the token hash key of the engine's users.
 */
public interface GenPasswordIntf
  {
    public String encyptPassword(String aPassword);

    /**
     * Hashing is one-way, so a plain password is checked against a stored hash with this, not by
     * decrypting.
     */
    public boolean comparePass(String aNewPass, String aHashPass);

    public String getTokenHashKey(String aKey);

    public boolean compareTokenHashKey(String aNewPass, String aHashPass);
  }
