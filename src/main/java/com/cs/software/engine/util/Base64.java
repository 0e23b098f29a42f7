package com.cs.software.engine.util;

/**
 * Base64 text of bytes, as the credentials' Basic and token values use it; hands on to
 * java.util.Base64.
 */
public class Base64
  {
    private static final int DEF_ERROR_CODE = -9119;

    public Base64()
      {
      }

    public String encode(byte[] aData)
      {
        // The standard alphabet, with padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(aData);
      }

    public byte[] decode(String aData)
      {
        // Throws IllegalArgumentException on text that is not Base64.
        return java.util.Base64.getDecoder().decode(aData);
      }

    public int getDefError()
      {
        return DEF_ERROR_CODE;
      }
  }
