package com.cs.software.engine.dataprocess.reader;

import com.cs.software.engine.dataprocess.DataProcess;
import com.cs.software.engine.dataprocess.DataProcessSql;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.datastore.MetadataIntf;
import com.cs.software.engine.datastore.TypeBaseIntf;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * load the source as a database connection
 * makes use of the DataStoreUtil for connection and SQL calls
 * supports only one pageList and one page
 */
public class DataProcessDatabase extends DataProcessReaderBase {

	private static final int DEF_ERROR_CODE = -9119;

	protected DataStoreUtil dataStore = null;

	public DataProcessDatabase() {
		// Each column value of a row is followed by this token
		fileToken = "\0";
	}

	/**
	 * load the pageList form the dataStore connection.
	 * This is a buffered read, not a lazy read.
	 * First the data is read and then the output is generated. 
	 */
	@Override
	public void loadDataFile(DataProcess aLoader, DataStoreUtil aDataStore) throws Exception {

		dataStore = aDataStore;
		if (dataStore==null) {
			throw new Exception("Data Store Util is null - must be configuired");
		}
		// pageText gathers the whole result as one text page, while page keeps the same rows one entry
		// per row; both are filled in the same loop so they stay row-aligned.
		StringBuffer pageText = new StringBuffer();
		List<String> page = new ArrayList<String>();
		// The single page list is registered before the query runs, so a failed query still leaves
		// one empty page in pageList.
		pageList.add(page);

		//setup query for file
		Map<String,String> readerData = dataProcessConfig.getReaderMap();
		String sqlName = readerData.get("SQLName");
		DataProcessSql inputSql = template.getSql(sqlName);
		List<Object> paramList = new ArrayList<>();
		paramList.addAll(inputSql.getParams());
		String sqlStr = inputSql.getSqlStr();
		String groupBy = inputSql.getGroupBy();
		if (groupBy!=null && !groupBy.isEmpty()) {
			// The group-by clause is appended after the SQL text with one space, so the stored SQL
			// must end before any GROUP BY.
			sqlStr+=" "+groupBy;
		}
		String refName = "DPS_"+inputSql.getName(); 
		// The reference name is prefixed with DPS_ and taken from the SQL definition's name.
		DataView os = dataStore.getData(refName,sqlStr,paramList);
		// An empty result is treated as a failure, not as an empty page.
		if (os==null || os.getRowCount()==0) {
			throw new Exception("Error while fetching data from table using query:"+sqlStr+", No data rows are returned");
		}
		MetadataIntf metaData = os.getMetadata();
		//get column count - used for row loop
		Enumeration<TypeBaseIntf> columns = metaData.getDataFields();
		// The fields are counted once up front because the metadata only offers an enumeration,
		// and every row is read with this same column count.
		int colCount =0;
		while(columns.hasMoreElements()) {
			columns.nextElement();
			colCount++;
		}
		//loop thru resultSet, count rows and process
		for (int i=0; i<os.getRowCount(); i++)  {
			StringBuilder buf = new StringBuilder();
			//loop thru columns
			for (int col=0; col<colCount; col++) {
				String fieldValue = os.getFieldStr(i, col);
				buf.append(fieldValue);
				// Each value is followed by fileToken, including the last one, so a row of 3
				// columns gives "a\0b\0c\0" with the default token.
				buf.append(fileToken);
			}
			// A row is skipped only when the query has zero columns, since any column adds at
			// least the token.
			if (buf.length()!=0) {
				page.add(buf.toString());
				pageText.append(buf);
				pageText.append("\n");
			}
		}
		// The view's rows are cleared after copying, so os must not be read again.
		os.clearTableData(); //release data 
		pages.add(pageText.toString());

	}

	/**
	 * database call does not implement this routine
	 */
	@Override
	public void loadDataFile() throws Exception {
		// This reader needs a DataStoreUtil; only the two-argument overload loads data.
		throw new Exception("Invalid method call");
	}

	/* (non-Javadoc)
	 * @see com.cs.software.engine.dataprocess.reader.DataProcessReaderBase#getDefError()
	 */
	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}

}
