package com.cs.software.engine.util;

/**
 * Maintains an enumeration of the common file extension names. Also
 * has support for standard document/file/image types.
 */
public class FileTypes {
	/*
	 * Office type files extensions.
	 */
	public static final String PDF         = "pdf";
	public static final String HTML        = "html";
	public static final String CSV         = "csv";
	public static final String EXCEL_OLD   = "xls";
	public static final String EXCEL       = "xlsx";
	public static final String RTF         = "rtf";
	public static final String XML         = "xml";
	public static final String TEXT        = "text";
	public static final String ZIP         = "zip";
	public static final String jrxml       = "jrxml";
	public static final String jasper      = "jasper";
}
