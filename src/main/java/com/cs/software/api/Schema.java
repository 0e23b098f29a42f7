package com.cs.software.api;

/**
 * Values that the engine stores in the columns its tables share.
 */
public class Schema
{
    /** Column UPDATED of a row that no process has taken up yet. */
    public static final String NOTUPDATEDFLAG = "N";
}
