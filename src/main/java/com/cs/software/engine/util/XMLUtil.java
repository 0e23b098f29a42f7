package com.cs.software.engine.util;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A utility class <code>XMLUtil</code> provides API's to perform operations on
 * a XML data. 
 */
public class XMLUtil {
	private final static int DEF_ERROR_CODE = -9119;

	/**
	 * Prevents a default instance from being created.
	 */
	private XMLUtil(){}
	
	/**
	 * This method will convert a Hash into XML format.
	 * 
	 * @param aTag tag name used to put around the top level element.
	 * @param aMap The hash map to be converted to XML.
	 * @return Returns the String of the map converted to XML.
	 */
	public static String convertHashToXml(String aTag, 
		Map<String, Object> aMap)
	{
		// Each map entry becomes an attribute of one self-closing element, e.g. tag "row" with
		// {a=1} gives <row a="1"/> plus a newline.
		StringBuffer str = new StringBuffer("<");
		str.append(aTag);
		
		Iterator<String> it = aMap.keySet().iterator();
		while(it.hasNext())
		{
			String key = it.next();
			// A null map value throws a NullPointerException on toString.
			Object value = aMap.get(key); 
			str.append(" ");
			str.append(key);
			str.append("=\"");
			str.append(convertToXml(value.toString()));
			str.append("\"");
		}
		str.append("/>\n");
	
		return str.toString();
	}
	

	/**
	 * This method will convert a Hash into XML format.
	 * 
	 * @param aTag tag name used to put around the top level element.
	 * @return Returns the String of the map converted to XML.
	 */
	public static String convertHashToXml(String aTag, 
		Map<String, Object> aMap, String aChildTag, List<Map<String, Object>> aChildList)
	{
		StringBuffer str = new StringBuffer("<");
		str.append(aTag);
		
		Iterator<String> it = aMap.keySet().iterator();
		while(it.hasNext())
		{
			String key = it.next();
			Object value = aMap.get(key); 
			str.append(" ");
			str.append(key);
			str.append("=\"");
			str.append(convertToXml(value.toString()));
			str.append("\"");
		}
		// Unlike the one-map form, the element is left open so child elements can sit inside it
		// before the closing tag.
		str.append(">\n");
		
		for (int i=0; i< aChildList.size(); i++)
		{
			// Each child map becomes its own self-closing element named aChildTag.
			str.append(convertHashToXml(aChildTag, aChildList.get(i)));
		}
		
		str.append("</"+ aTag + ">\n");
	
		return str.toString();
	}
	
	/**
	 * Writes only the opening tag with attributes; the caller must append the matching closing
	 * tag.
	 */
	public static String convertHashToOpenXml(String aTag, 
		Map<String, Object> aMap)
	{
		StringBuffer str = new StringBuffer("<");
		str.append(aTag);
		
		Iterator<String> it = aMap.keySet().iterator();
		while(it.hasNext())
		{
			String key = it.next();
			Object value = aMap.get(key); 
			str.append(" ");
			str.append(key);
			str.append("=\"");
			str.append(convertToXml(value.toString()));
			str.append("\"");
		}
		str.append(">\n");
	
		return str.toString();
	}

	
	/**
	 * Method to convert a string to xml format for unicode support.
	 * Every character from 127 upwards is written as a hexadecimal
	 * numerical character reference.
	 * 
	 * @param aData the string to be converted
	 * @return the converted string, or null when aData is null
	 */
	public static String convertCharToHex(final String aData)
	{
		if (aData == null)
			return aData;
		
		StringBuffer str = new StringBuffer();
		int len = (aData != null)? aData.length(): 0;
		
		for (int i = 0; i < len; i++)
		{
			char ch = aData.charAt(i);
			// Characters from 127 upward, including DEL, become references, e.g. 'é' (0xe9)
			// becomes "&#xe9;".
			if (ch >= 127)
			{
				str.append("&#x");
				str.append(Integer.toHexString(ch));
				str.append(";");	
			}
			else
			{			
				str.append(ch);
			}
		}
		return str.toString();
	}

	
	/**
	 * This method is used to validate that all characters outside the essential
	 * range are translated into numerical character reference format using
	 * hexidecimal so that the xml parser is able to interpret all unicode
	 * character sets.  Also, the 5 special characters are also translated for
	 * use inside of an xml message format.
	 * 
	 * @param aData the string to be converted to xml format
	 * 
	 * @return the string reformatted with xml formatting
	 */
	public static String convertToXml(final String aData) {
		if (aData == null)
			return aData;

		StringBuffer str = new StringBuffer();
		int len = (aData != null) ? aData.length() : 0;

		for (int i = 0; i < len; i++) {
			char ch = aData.charAt(i);
			// Characters from 127 upward are written as hex references before any
			// special-character check; a surrogate pair is written as one reference.
			if (ch >= 127) {
				int cp = aData.codePointAt(i);
				str.append("&#x");
				str.append(Integer.toHexString(cp));
				str.append(";");
				i += Character.charCount(cp) - 1;
			} else {
				switch (ch) {
				case '&':
				{
					// An '&' that already starts "&amp;" is kept as is. An '&'
					// that starts a numerical reference, "&#x" or "&#" and a
					// digit, is kept when a ';' follows within five characters.
					// Any other '&' is encoded as "&amp;".
					int linkCnt = 0;
					int x = i + 1;
					if (x < len)
					{
						char ch2 = aData.charAt(x);
						if (ch2 == '#')
						{
							// A trailing "&#" with nothing after it is written as "&amp;" and the
							// '#' is then written as it is.
							if (++x >= len)
							{
								str.append("&amp;");
								break;
							}
							char ch3 = aData.charAt(x);
							if (ch3 == 'x' || Character.isDigit(ch3))
							{
								//Is it a link already?
								for (int y = x+1; y < len && linkCnt < 5; y++, linkCnt++)
								{
									ch2 = aData.charAt(y);
									if (ch2 == ';')
									{
										break;
									}
								}
								if (ch2 == ';')
								{
									str.append(ch);
									break;
								}
							}
						}
						else if (ch2 == 'a')
						{
							int y = x+1;
							if (y < len)
							{
								ch2 = aData.charAt(y);
								if (ch2 == 'm' && (y + 1) < len)
								{
									y = y+1;
									ch2 = aData.charAt(y);
									if (ch2 == 'p' && (y + 1) < len)
									{
										y = y+1;
										ch2 = aData.charAt(y);
										if (ch2 == ';')
										{
											str.append(ch);
											break;
										}
									}
								}
							}
						}
					}
					str.append("&amp;");
					break;
				}

				case '<':
					str.append("&lt;");
					break;
					
				case '>':
					str.append("&gt;");
					break;
					
				case '\'':
					str.append("&apos;");
					break;
					
				case '"':
					str.append("&quot;");
					break;
				// Line breaks are removed, so multi-line values come out on a single line.
				case '\n':
				case '\r':
					break;
				default:
					str.append(ch);
					break;
				}
			}
		}

		return str.toString();
	}


	/**
	 * Method to convert a string to xml format for unicode support.
	 * Every character from 127 upwards is written as a hexadecimal
	 * numerical character reference, a surrogate pair as one reference.
	 * 
	 * @param aData the string to be converted
	 * @return the converted string, or null when aData is null
	 */
	public static String convertToHex(final String aData)
	{
		if (aData == null)
			return aData;
		
		StringBuffer str = new StringBuffer();
		int len = (aData != null)? aData.length(): 0;
		
		for (int i = 0; i < len; i++)
		{
			char ch = aData.charAt(i);
			if (ch >= 127)
			{
				int cp = aData.codePointAt(i);
				str.append("&#x");
				str.append(Integer.toHexString(cp));
				str.append(";");	
				i += Character.charCount(cp) - 1;
			}
			else
			{			
				str.append(ch);
			}
		}
		return str.toString();
	}
	
	
	/**
	 * Method to convert hexadecimal numerical character references
	 * ("&#x...;") back into the characters they stand for.
	 * 
	 * @param aData the string to be converted
	 * @return the converted string, or null when aData is null
	 */
	public static String convertToSpecialChar(final String aData)
	{
		if (aData == null)
			return aData;
		
		StringBuffer str = new StringBuffer();
		
		// if there are no special unicode values, return str as is.
		
		if (aData.contains("&#x"))
		{
			int len = (aData != null)? aData.length(): 0;
			
			for (int i = 0; i < len; i++)
			{
				char ch = aData.charAt(i);
				
				// is it possibly a character converted char?
				if (ch == '&')
				{
					int x = i+1;
					if (x < len)
					{
						char ch2 = aData.charAt(x);
						
						// is it a numerical char converted characters?						
						if (ch2 == '#' && ++x < len)
						{
							char ch3 = aData.charAt(x);							
							if (ch3 == 'x')
							{
								StringBuffer hexVal = new StringBuffer();
								
								// At most seven characters after "&#x" are scanned for the closing
								// ';', and a non-hex character ends the scan.
								for (int y = x+1; y < len && y <= x+7; y++)
								{
									ch2 = aData.charAt(y);
									
									if (ch2 == ';')
									{
										// "&#x;" with no digits is left as it is.
										if (!hexVal.toString().equals(""))
										{
											// A value above 0xffff is written as a surrogate pair;
											// above 0x10ffff it is cut to 16 bits by the char cast.
											BigInteger value = new BigInteger(hexVal.toString(), 16); 
											int cp = value.intValue();
											if (Character.isSupplementaryCodePoint(cp))
												str.append(Character.highSurrogate(cp));
											ch = Character.isSupplementaryCodePoint(cp) ? Character.lowSurrogate(cp) : (char) cp;
											// skip to after ';' 
											i = y;
											break;
										}
									}
									else if (Character.digit(ch2, 16) >= 0)
										hexVal.append(ch2);
									else
										break;
								}
							}
						}
					}								
				}								
				str.append(ch);
			}
		}
		else
			str.append(aData);
			
		return str.toString();
	}
	
	
	/**
	 * Method will convert the Java Object into an XML displayable format
	 * 
	 * @param aDataObject the object to be converted to XML format
	 * @return Returns an XML displayable string format. 
	 */
	public static String getXMLData(Object aDataObject)
		throws Exception
	{
		// A new mapper is built on every call, so no mapper state is shared between calls.
		XmlMapper xmlMapper = new XmlMapper();
	    xmlMapper.configure( SerializationFeature.INDENT_OUTPUT, true );
	    
	    //NOTE: this code/nuance assumes that the class being converted
	    //has bean getters defined and the member variables have the
	    //same names, 
	    
	    return xmlMapper.writeValueAsString( aDataObject );
	}
	
	/**
	 * This method will convert the xml data into a Java Object for the class
	 * specified.
	 * 
	 * @param aXMLData xml data to be converted.
	 * @param aClass the class of the desired object, in which the data is loaded
	 * into.
	 *
	 * @return Returns the the object for the Class specified that was populated 
	 * with the data defined in the xml.
	 * 
	 * @throws Exception thrown from lower level when it is not a valid xml or something
	 * internal happened while converting the data into a Java Object.
	 * 
	 */
	public static Object getObjectFromData(byte[] aXMLData, Class<?> aClass)
		throws Exception
	{
		XmlMapper xmlMapper = new XmlMapper();
		
		// Jackson exceptions for malformed xml or unmatched fields reach the caller through the
		// throws clause.
		return xmlMapper.readValue(aXMLData, aClass);
	}

	public int getDefError()
	{
		return DEF_ERROR_CODE;
	}
	
}
