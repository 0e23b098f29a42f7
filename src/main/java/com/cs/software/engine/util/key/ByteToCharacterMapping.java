package com.cs.software.engine.util.key;

/**
 * Maps the 6 bit values 0 to 63 to printable characters and back. No character is white space or
 * the "|" that ByteArrayToCharacterMapping uses as its remainder marker.
 */
public class ByteToCharacterMapping
{
    private final static int DEF_ERROR_CODE = -9119;

    /**
     * Each character's index is its value, e.g. 0 is A, 26 is a, 63 is _; reordering changes every
     * stored text.
     */
    private static final String CHARACTERS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    public static char map(byte aValue) throws KeyException
    {
        // Negative bytes are rejected, so callers must pass values already cut to 6 bits.
        if (aValue < 0 || aValue >= CHARACTERS.length())
        {
            throw new KeyException("Value " + aValue + " is not between 0 and 63");
        }
        return CHARACTERS.charAt(aValue);
    }

    public static byte unmap(char aChar) throws KeyException
    {
        int value = CHARACTERS.indexOf(aChar);
        if (value < 0)
        {
            throw new KeyException("Character '" + aChar + "' is not mapped");
        }
        return (byte)value;
    }

    public int getDefError()
    {
        return DEF_ERROR_CODE;
    }
}
