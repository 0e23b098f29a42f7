package com.cs.software.engine.util.key;

/**
 * Thrown when a value or character has no place in the character mapping.
 */
public class KeyException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The message names the value or character that failed.
     */
    public KeyException(String aMessage)
    {
        super(aMessage);
    }
}
