package com.cs.software.engine.datastore.database;

import com.cs.software.engine.datastore.DBAccessIntf;
import com.cs.software.engine.datastore.DataSourceIntf;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.datastore.DatabaseQuery;
import com.cs.software.engine.datastore.MetadataIntf;
import com.cs.software.engine.datastore.TypeDBIntf;
import com.cs.software.engine.datastore.storage.DBMetadata;
import com.cs.software.engine.datastore.storage.TypeDBColumn;
import com.cs.software.engine.queue.QueueWriter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>DBAccess</code> The base of the vendor database access classes: it reads the column
 * metadata and rows of a result set into a DataView, binds parameters and looks up the primary keys
 * and identity column of a table through the JDBC metadata. Vendors give their URL, driver and
 * identity query.
 */
public class DBAccess implements DBAccessIntf
{
	private static Logger cat = LoggerFactory.getLogger( DBAccess.class.getName() );
	/**
	 * The same value that DataView returns from getDefError.
	 */
	private static final int DEF_ERROR_CODE = -2838;

	/** The result set type of query statements; scrollable so that a start row can be positioned. */
	public static int SCROLL_TYPE = ResultSet.TYPE_SCROLL_INSENSITIVE;
	public static int CACHE_SIZE = 0;
	public static boolean sqlCache = false;
	/** When true, queries use plain forward-only statements. */
	public static boolean noCursor = false;
	public static boolean useSqlParams = true;

	/** Binds parameters through DatabaseQuery.setParam2, which holds no state. */
	private static DatabaseQuery paramBinder = null;

	protected String databaseName;
	private String vendorName;
	private boolean noCursorFlag = false;
	private boolean dataTypeString = false;
	private String dateFormat = null;
	private QueueWriter queueSQLWriter = null;

	public DBAccess( String aVendorName )
	{
		vendorName = aVendorName;
	}

	public String getVendorName()
	{ return vendorName; }

	public void setDatabaseName( String aDatabaseName )
	{ databaseName = aDatabaseName; }

	public Connection getConnection( String aDBUrl, String aLogin, String aPassword )
		throws SQLException
	{ return DriverManager.getConnection( aDBUrl, aLogin, aPassword ); }

	/**
	 * @return A new access object of the same class for the same database.
	 */
	public DBAccessIntf cloneDBAccess()
	{
		try
		{
			// The subclass needs an accessible no-argument constructor.
			DBAccessIntf db = getClass().getDeclaredConstructor().newInstance();
			db.setDatabaseName( databaseName );
			return db;
		}
		catch( ReflectiveOperationException e )
		{
			cat.error("Cannot clone " + getClass().getName() + ": " + e);
			// On failure the caller shares this object instead of getting a new one.
			return this;
		}
	}

	/**
	 * Vendors build the URL of their driver; the base has none.
	 * @return null
	 */
	public String getURL( String anAddr, String aPort )
	{ return null; }

	public void setParam( PreparedStatement aStatement, int aSqlType, Object aValue, int aPosition )
		throws SQLException
	{
		if( paramBinder == null )
		{ paramBinder = new DatabaseQuery(); }
		paramBinder.setParam2( aStatement, aSqlType, aValue, aPosition );
	}

	public boolean isSQLRetryError( int anErrorCode )
	{ return false; }

	/**
	 * Builds the metadata of a result set: one TypeDBColumn per column, named by its label, at its
	 * zero-relative position.
	 */
	public MetadataIntf loadMetaData( String aRefName, ResultSet aResultSet, boolean aTrim )
	{
		DBMetadata metaDB = new DBMetadata( aRefName );
		try
		{
			ResultSetMetaData rsmd = aResultSet.getMetaData();
			for( int i = 1; i <= rsmd.getColumnCount(); i++ )
			{
				TypeDBColumn type = new TypeDBColumn();
				type.setType( rsmd.getColumnType(i) );
				String tableName = rsmd.getTableName(i);
				// A driver that gives no table name leaves the empty string.
				type.setTableName( tableName == null ? "" : tableName );
				type.setColumnName( rsmd.getColumnLabel(i) );
				// JDBC columns count from 1 and view positions from 0, so JDBC column 3 sits at
				// position 2.
				type.setColumnPosition( i - 1 );
				type.setSize( rsmd.getPrecision(i) );
				type.setPrecision( rsmd.getPrecision(i) );
				type.setScale( rsmd.getScale(i) );
				// columnNullableUnknown counts as nullable; only columnNoNulls forbids nulls.
				type.setNullFlag( rsmd.isNullable(i) != ResultSetMetaData.columnNoNulls );
				type.setIdentity( rsmd.isAutoIncrement(i) );
				type.getTypeIntf().setTrimFlag( aTrim );
				metaDB.setupField( type );
			}
		}
		catch( SQLException | ClassNotFoundException e )
		{ cat.error("Loading metadata for " + aRefName + ": " + e); }
		return metaDB;
	}

	/**
	 * With aStringFlag, rows read for a data map are kept as text, dates formatted with
	 * aDateFormat when it is given.
	 */
	public void setDataType( boolean aStringFlag, String aDateFormat )
	{
		dataTypeString = aStringFlag;
		dateFormat = aDateFormat;
	}

	public void setNoCursorFlag( boolean aFlag )
	{ noCursorFlag = aFlag; }

	/**
	 * Copies rows of a result set into a view.
	 * @param anAppendAtRow The first view row written.
	 * @param aStartRange The number of result rows skipped first.
	 * @param aMaxRows The most rows read, 0 for all.
	 * @return The number of rows read.
	 */
	public int setData( ResultSet aResultSet, DataView aView, int anAppendAtRow, int aStartRange,
						int aMaxRows, boolean aDataMapFlag )
	{
		int count = 0;
		try
		{
			if( aStartRange > 0 )
			{
				// absolute leaves the cursor on row aStartRange, so the next() below reads the row
				// after it. For example, aStartRange 10 starts at result row 11. A forward-only
				// set, or noCursorFlag, steps there with next() and stops early if rows run out.
				if( !noCursorFlag && aResultSet.getType() != ResultSet.TYPE_FORWARD_ONLY )
				{ aResultSet.absolute( aStartRange ); }
				else
				{ for( int i = 0; i < aStartRange && aResultSet.next(); i++ ); }
			}
			MetadataIntf metaDB = aView.getMetadata();
			int cols = metaDB.getNumberFields();
			// Text storage applies only to reads for a data map; other reads keep typed values.
			boolean asString = aDataMapFlag && dataTypeString;
			// One formatter per call, as SimpleDateFormat must not be shared between threads.
			SimpleDateFormat dateFmt = (asString && dateFormat != null) ? new SimpleDateFormat( dateFormat ) : null;
			// aMaxRows of 0 or less reads to the end. The count is checked before next(), so no
			// row past the limit is consumed.
			while( (aMaxRows <= 0 || count < aMaxRows) && aResultSet.next() )
			{
				// For example, with anAppendAtRow 5 the third row read goes to view row 7.
				int row = anAppendAtRow + count;
				for( int i = 0; i < cols; i++ )
				{
					Object value = ((TypeDBIntf) metaDB.getTypeBase(i)).getFieldData( aResultSet, i + 1 );
					// Null values take the typed path, so they stay null rather than becoming
					// text.
					if( asString && value != null )
					{
						aView.setFieldStr( row, i, (dateFmt != null && value instanceof java.util.Date)
												? dateFmt.format( value ) : value.toString() );
					}
					else
					{ aView.setField( row, i, value ); }
				}
				count++;
			}
		}
		catch( Exception e )
		{ cat.error("Reading rows: " + e); }
		return count;
	}

	/**
	 * @return The primary key columns of a table in key order; empty when it has none.
	 */
	public List<String> getPrimaryKeys( DataSourceIntf aDataSource, String aTableName )
	{
		// Keyed by KEY_SEQ, so the keys come out in key order whatever order the driver returns
		// them in.
		TreeMap<Short, String> keys = new TreeMap<Short, String>();
		try( Connection con = aDataSource.getConnection();
			ResultSet rs = con.getMetaData().getPrimaryKeys( con.getCatalog(), null, aTableName ) )
		{
			while( rs.next() )
			{ keys.put( rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME") ); }
		}
		catch( SQLException e )
		{ cat.warn("Primary keys of " + aTableName + ": " + e); }
		// On error, the keys found before it are still returned.
		return new ArrayList<String>( keys.values() );
	}

	/**
	 * @return The auto-increment column of a table, or null.
	 */
	public String getIdentityColumn( DataSourceIntf aDataSource, String aTableName )
	{
		try( Connection con = aDataSource.getConnection();
			ResultSet rs = con.getMetaData().getColumns( con.getCatalog(), null, aTableName, "%" ) )
		{
			while( rs.next() )
			{
				// IS_AUTOINCREMENT is YES, NO or empty when unknown. Only YES counts, and the
				// first such column is returned.
				if( "YES".equals( rs.getString("IS_AUTOINCREMENT") ) )
				{ return rs.getString("COLUMN_NAME"); }
			}
		}
		catch( SQLException e )
		{ cat.warn("Identity column of " + aTableName + ": " + e); }
		return null;
	}

	/**
	 * Vendors give the query for the identity of the row just inserted; the base has none.
	 * @return null
	 */
	public String getIdentityStr()
	{ return null; }

	/**
	 * @return The query for the current value of a sequence.
	 */
	public String getIdentityStr( String aSequenceName )
	{ return "SELECT " + aSequenceName + ".CURRVAL FROM DUAL"; }

	public void setQueueSQLWriter( QueueWriter aWriter )
	{ queueSQLWriter = aWriter; }

	public int getDefError()
	{ return DEF_ERROR_CODE; }
}
