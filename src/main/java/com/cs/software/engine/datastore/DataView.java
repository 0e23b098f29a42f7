package com.cs.software.engine.datastore;

import com.cs.software.engine.util.XMLUtil;

import java.text.Format;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the rows of a query: one row storage (DataIntf) per column of its metadata. Values are read
 * typed (getField), as text (getFieldStr, through a format set with setFieldFormat), as row maps
 * keyed by column name, or as XML.
 */
public class DataView
{
	private static Logger cat = LoggerFactory.getLogger(DataView.class.getName());
	/**
	 * The same value that DBAccess returns from getDefError.
	 */
	private static final int DEF_ERROR_CODE = -2838;
	private static final String DEFAULT_ROW_TAG = "row";

	private MetadataIntf metadata;
	private int rowCount;

	public DataView(MetadataIntf aMetadata)
	{
		metadata = aMetadata;
		// Gives each column its row storage, which getData then reaches through the column's type.
		metadata.initData(new Hashtable<String, DataIntf>());
		rowCount = 0;
	}

	public MetadataIntf getMetadata()
	{
		return metadata;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	/**
	 * @return The zero-relative column of a column name, or -1 when the view has no such column.
	 */
	private int getColumn(String aColName)
	{
		TypeBaseIntf type = metadata.getTypeBase(aColName);
		if (type == null)
		{
			if (cat.isDebugEnabled()) cat.debug("No column " + aColName + " in " + metadata.getClassName());
			// Callers take a negative column as unknown and answer null.
			return -1;
		}
		return type.getColumnPosition();
	}

	private DataIntf getData(int aCol)
	{
		// Every column of a view must be a database type, or this cast fails with
		// ClassCastException.
		return ((TypeDBIntf) metadata.getTypeBase(aCol)).getDataIntf();
	}

	/**
	 * Sets a typed value and extends the row count to cover the row.
	 */
	public void setField(int aRow, int aCol, Object aValue) throws DataTypeException
	{
		getData(aCol).setObject(aRow, aValue);
		// The count is the highest row written plus one. Writing row 9 into an empty view gives 10
		// rows, though rows 0 to 8 were never set.
		if (aRow >= rowCount) rowCount = aRow + 1;
	}

	/**
	 * Sets a value kept as text and extends the row count to cover the row.
	 */
	public void setFieldStr(int aRow, int aCol, String aValue) throws DataTypeException
	{
		getData(aCol).setString(aRow, aValue);
		if (aRow >= rowCount) rowCount = aRow + 1;
	}

	/**
	 * @return The value, or null when it is null or the column is unknown.
	 */
	public Object getField(int aRow, int aCol)
	{
		// getColumn gives -1 for an unknown name, which is answered here without reaching the
		// storage.
		if (aCol < 0) return null;
		try
		{
			return getData(aCol).getObject(aRow);
		}
		catch (DataTypeException e)
		{
			// A storage error, such as code 2 for a negative row, is logged and read as null.
			cat.warn("getField(" + aRow + "," + aCol + "): " + e);
			return null;
		}
	}

	public Object getField(int aRow, String aColName)
	{
		return getField(aRow, getColumn(aColName));
	}

	/**
	 * @return The value as text, formatted by the column's format when one is set; the empty string
	 * for a null value and null for an unknown column.
	 */
	public String getFieldStr(int aRow, int aCol)
	{
		if (aCol < 0) return null;
		try
		{
			Format format = metadata.getTypeBase(aCol).getFormat();
			Object value = getData(aCol).getObject(aRow);
			// Text values come back as stored; only non-null typed values go through the format.
			if (format != null && value != null && !(value instanceof String))
			{
				return format.format(value);
			}
			// With no format, or for a null or text value, the storage's own text is used.
			return getData(aCol).getString(aRow);
		}
		catch (DataTypeException | IllegalArgumentException e)
		{
			cat.warn("getFieldStr(" + aRow + "," + aCol + "): " + e);
			return null;
		}
	}

	public String getFieldStr(int aRow, String aColName)
	{
		return getFieldStr(aRow, getColumn(aColName));
	}

	public void setFieldFormat(int aCol, Format aFormat)
	{
		// The format is kept on the column type, not in the view, and getFieldStr reads it from
		// there.
		metadata.getTypeBase(aCol).setFormat(aFormat);
	}

	public void setFieldFormat(String aColName, Format aFormat)
	{
		setFieldFormat(getColumn(aColName), aFormat);
	}

	/**
	 * @return The row as a map of column name to typed value; the map may be changed.
	 */
	public Map<String, Object> getDataMap(int aRow)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Keys follow column order, since LinkedHashMap keeps insertion order. A repeated field
		// name keeps the last column's value.
		for (int i = 0; i < metadata.getNumberFields(); i++)
		{
			map.put(metadata.getType(i).getFieldName(), getField(aRow, i));
		}
		return map;
	}

	/**
	 * @return The row as a map of column name to text.
	 */
	public Map<String, String> getDataMapStr(int aRow)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < metadata.getNumberFields(); i++)
		{
			map.put(metadata.getType(i).getFieldName(), getFieldStr(aRow, i));
		}
		return map;
	}

	/**
	 * Empties the rows; the columns stay.
	 */
	public void clearTableData()
	{
		// Only the storages are emptied. rowCount must be reset here, because setField and
		// setFieldStr only ever raise it.
		for (int i = 0; i < metadata.getNumberFields(); i++)
		{
			getData(i).clearTableData();
		}
		rowCount = 0;
	}

	/**
	 * @return The rows inside a root element, or an empty root element when there are none:
	 * {@code <root><row><COL>value</COL>...</row>...</root>}.
	 */
	public String getXmlData(String aRootTag, String aRowTag)
	{
		if (rowCount == 0)
		{
			// An empty view still gives a single, self-closing root element.
			return "<" + aRootTag + "/>\n";
		}
		return "<" + aRootTag + ">\n" + getXmlData(aRowTag) + "</" + aRootTag + ">\n";
	}

	/**
	 * @return Each row as an element named aRowTag holding one element per column.
	 */
	public String getXmlData(String aRowTag)
	{
		StringBuilder buf = new StringBuilder();
		// Every row below rowCount is written, including rows that were skipped when setting.
		for (int row = 0; row < rowCount; row++)
		{
			buf.append("<").append(aRowTag).append(">");
			for (int i = 0; i < metadata.getNumberFields(); i++)
			{
				String name = metadata.getType(i).getFieldName();
				buf.append("<").append(name).append(">");
				// Values are passed through XMLUtil; column names and tags go in as they stand.
				buf.append(XMLUtil.convertToXml(getFieldStr(row, i)));
				buf.append("</").append(name).append(">");
			}
			buf.append("</").append(aRowTag).append(">\n");
		}
		return buf.toString();
	}

	public String getXmlData()
	{
		return getXmlData(DEFAULT_ROW_TAG);
	}

	public int getDefError()
	{
		return DEF_ERROR_CODE;
	}
}
