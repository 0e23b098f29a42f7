package com.cs.software.engine.datastore.database;

import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <code>Database Configuration</code> Loads the database config file via SAX Parser,
 * and DatabaseFactory is used to create Database Handlers.
 */
public class DatabaseConfig extends DefaultHandler
{
	private static Logger cat = LoggerFactory.getLogger( DatabaseConfig.class.getName() );

	private static final int DEF_ERROR_CODE = -2838;
	private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";
	/**
	 * These flags are static, so they apply to every parse in the process.
	 */
	private static boolean setNameSpaces = true;
	private static boolean setSchemaSupport = true;

	private String dbName;
	private String dbTypeName;
	private String ipAddress;
	private String portNumber;
	private String name;
	private String user;
	private String password;
	private String minConnection;
	private String maxConnection;
	private String readOnly;
	private DataSourceMgr dsMgr;
	private StringBuffer tempStr;

	/**
	 * Database Config
	 */
	public DatabaseConfig()
	{
		dbName = new String("");
		dbTypeName = new String("");
		ipAddress = new String("");
		portNumber = new String("");
		name = new String("");
		user = new String("");
		password = new String("");
		minConnection = new String("");
		maxConnection = new String("");
		readOnly = new String("");
		dsMgr = DataSourceMgr.getInstance();
	}

	/**
	 * Parses the config file anUri with the parser class aParserName
	 */
	public void loadConfig(String aParserName, String anUri)
	{
		try
		{
			//Get an instance of the parser
			if( aParserName == null )
			{ aParserName = DEFAULT_PARSER_NAME; }

			// The parser class is loaded by name. Any failure to load it lands in the generic
			// Exception handler, so loadConfig itself never throws.
			XMLReader parser = (XMLReader) Class.forName(aParserName).newInstance();

			//Set the ContentHandler of the parser
			parser.setContentHandler( this );

			//Set error handler
			parser.setErrorHandler( this );

			parser.setFeature( "http://xml.org/sax/features/validation", false );
			parser.setFeature( "http://xml.org/sax/features/namespaces", setNameSpaces );
			parser.setFeature( "http://apache.org/xml/features/validation/schema", setSchemaSupport );

			// Do not resolve external entities
			try
			{
				// External entities are turned off so that a config file cannot pull in other
				// files or URLs. A parser that rejects these features still parses, with a
				// warning.
				parser.setFeature( "http://xml.org/sax/features/external-general-entities", false );
				parser.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			}
			catch( SAXException fe )
			{ cat.warn("Parser does not support disabling external entities: " + fe); }

			long before = System.currentTimeMillis();

			//Parse the input
			cat.debug(anUri);
			FileReader fr;
			InputSource is;
			try
			{
				cat.debug("++++++++++ About to create file reader ++++++++");
				fr = new FileReader( anUri );
				cat.debug("++++++++++ Created file reader ++++++++");
				cat.debug("++++++++++ About to create InputSource ++++++++");
				is = new InputSource( fr );
				cat.debug("++++++++++ About to create parser ++++++++");
				parser.parse( is );
				cat.debug("parser: After parser.parse()");
				// The reader is closed only after a successful parse. An exception thrown by parse
				// skips this line.
				fr.close();
			}
			catch( IOException ioe )
			{ cat.error("IOException :" + ioe); }

			long after = System.currentTimeMillis();
			cat.info("Config took (" + (after-before) + ") to load");
		}
		// Parse Exceptions from SAXParse
		catch (SAXParseException spe)
		{ cat.error("SAX Parse Error: " + spe.toString()); }
		// Parse Exceptions from SAXHandler
		catch (SAXException se)
		{
			if (se.getException() != null)
			{
				cat.error("SAX Exception Error: " + se.toString());
			}
			else
			{
				cat.error("SAX Exception Error: " + se.toString());
			}
		}
		// Other Excpetions
		catch (Exception e)
		{ cat.error("Exception Error: " + e.toString()); }
	}

	/**
	* A. Document Handler
	*
	* The document handling is done in this section,
	* this is when the document processing begins /
	* ends. We do not do anything with is so far.
	*/
	public void startDocument()
	{}

	public void endDocument() {}

	/**
	* B. Element Handler
	*
	* <ul>
	*	<li>startElement</li>
	*	<li>endElement</li>
	*	<li>characters</li>
	*	<li>processingInstructions</li>
	*	<li>ignorableWhiteSpace</li>
	* </ul>
	*/
	public void startElement(String anUri, String aLocal, String aQName, Attributes anAttrs)
	{ tempStr = new StringBuffer(""); }

	/**
	 * Values are collected as their elements close and kept in fields. A pool is built only when
	 * the pool element closes, so its children must come before that closing tag. Any value not
	 * repeated in the next pool carries over from the previous one.
	 */
	public void endElement(String anUri, String aLocal, String aQName)
	{
		// tempStr is reset on every start tag, so it holds only the text read since the most
		// recent element began.
		String text = tempStr.toString();
		if ( aQName.equals("dbName") )
		{ dbName = text; }
		else if( aQName.equals("dbTypeName") )
		{ dbTypeName = text; }
		else if ( aQName.equals("ipAddress") )
		{ ipAddress = text; }
		else if ( aQName.equals("portNumber") )
		{ portNumber = text; }
		else if ( aQName.equals("pool") )
		{
			// An empty or non-numeric minConnection or maxConnection throws NumberFormatException
			// here. That propagates out of the parse and is logged by loadConfig's generic
			// handler.
			Integer minC = new Integer(minConnection);
			Integer maxC = new Integer(maxConnection);
			// Any text other than "true", in any case, gives false.
			Boolean ro = new Boolean(readOnly);
			DataSource ds = DatabaseFactory.createDataSource(name, dbTypeName,
						dbName, ipAddress, portNumber);
			// Only a pool that opened is registered; the parse goes on with the next one. A later
			// pool with the same name replaces the earlier entry.
			if (ds.createConnectionPool(name, user, password,
								minC.intValue(),maxC.intValue(), ro.booleanValue()) == 0)
			{ dsMgr.setDataSource( name, ds ); }
			else
			{ cat.error("Pool " + name + " was not opened"); }
		}
		else if ( aQName.equals("name") )
		{ name = text; }
		else if ( aQName.equals("user") )
		{ user = text; }
		else if ( aQName.equals("password") )
		{ password = text; }
		else if ( aQName.equals("minConnection") )
		{ minConnection = text; }
		else if ( aQName.equals("maxConnection") )
		{ maxConnection = text; }
		else if ( aQName.equals("readOnly") )
		{ readOnly = text; }
		else if( aQName.equals("sqlScrollType") )	
		{
			// These settings write static fields on DBAccess, so they apply to every data source
			// in the process. An empty element leaves the current value unchanged.
			if( text != null && !text.equals("") )
			{
				// Non-numeric text throws NumberFormatException and ends the parse.
				DBAccess.SCROLL_TYPE = new Integer( text ).intValue();
			}
		}
		else if( aQName.equals("sqlCacheSize") )	
		{
			if( text != null && !text.equals("") )
			{
				DBAccess.CACHE_SIZE = new Integer( text ).intValue();
			}
		}
		else if( aQName.equals("sqlCache") )	
		{
			if( text != null && !text.equals("") )
			{
				DBAccess.sqlCache = new Boolean( text ).booleanValue();
			}
		}
		else if( aQName.equals("sqlNoCursor") )	
		{
			if( text != null && !text.equals("") )
			{
				DBAccess.noCursor = new Boolean( text ).booleanValue();
			}
		}
		else if( aQName.equals("useSqlParams") )	
		{
			if( text != null && !text.equals("") )
			{
				DBAccess.useSqlParams = new Boolean( text ).booleanValue();
			}
		}
	}

	public void characters(char[] aChar, int aStart, int aLength)
	{ tempStr.append(aChar, aStart, aLength); }

	public void processingInstruction(String aTarget, String aData)
	{}

	public void ignorableWhitespace(char[] aChar, int aStart, int aLength)
	{}

	/**
	* C. Error Handler
	*
	* <ul>
	*	<li>warning</li>
	*	<li>error</li>
	*	<li>fatalError</li>
	* </ul>
	*/
	public void warning(SAXParseException ex)
	{ cat.error("SAX Parse Exception Error: " + ex.toString()); }

	public void error(SAXParseException ex)
	{ cat.error("SAX Parse Exception Error: " + ex.toString()); }

	/**
	 * This only logs and does not rethrow, so whether parsing continues after a fatal error is up
	 * to the parser.
	 */
	public void fatalError(SAXParseException ex)
		throws SAXException
	{ cat.error("SAX Parse Exception Error: " + ex.toString()); }

	public int getDefError()
	{ return DEF_ERROR_CODE; }
}
