/*
 * Tests TableAccess and DBTableUtil against the DS_TEST_ITEM table of the test pool. A row is
 * passed through applyTableData with the operation codes the assertions reveal: 1 inserts and sets
 * the identity, 2 updates, 3 deletes, and 4 reads by key into the data view that the DatabaseQuery
 * keeps under the table name. It also checks that a failed column lookup is not kept, and it
 * checks the exact SQL text built from the column list.
 */
package com.cs.software.engine.datastore.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.api.DataStoreParamIntf;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.datastore.DatabaseQuery;
import com.cs.software.engine.datastore.TestPool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TableAccessTest
{
	/**
	 * ITEMID is the identity key of this table, as the WHERE clauses of the SQL strings below
	 * show.
	 */
	private static final String TABLE = "DS_TEST_ITEM";

	@Test
	void insertsUpdatesSelectsAndDeletesARow() throws Exception
	{
		DatabaseQuery dq = new DatabaseQuery(TestPool.open());
		TableAccess table = new TableAccess(TestPool.POOL, TABLE);
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("NAME", "ta-1");
		row.put("NOTES", "text notes");
		row.put("QTY", "3");
		row.put("DATA", "bytes".getBytes(StandardCharsets.UTF_8));
		// The key names no column, yet the insert must still go through.
		row.put("NOT_A_COLUMN", "left out");
		table.applyTableData(dq, 1, row);
		Long id = table.getIdentityLongValue();
		assertTrue(id > 0);

		Map<String, Object> change = new HashMap<String, Object>();
		// The update is keyed by ITEMID and changes only QTY, so NOTES and DATA keep their
		// inserted values, as asserted below.
		change.put("ITEMID", id);
		change.put("QTY", 4);
		table.applyTableData(dq, 2, change);

		// A non-key column in the map does not shift the binding of the key.
		change.put("NAME", "ta-1");
		table.applyTableData(dq, 4, change);
		DataView view = dq.getDataView(TABLE);
		assertEquals(1, view.getRowCount());
		// The field must equal Integer 4, although the insert passed QTY as the string "3".
		assertEquals(4, view.getField(0, "QTY"));
		assertEquals("text notes", view.getFieldStr(0, "NOTES"));
		assertArrayEquals("bytes".getBytes(StandardCharsets.UTF_8), (byte[]) view.getField(0, "DATA"));

		Map<String, Object> key = new HashMap<String, Object>();
		key.put("ITEMID", id);
		// Code 3 deletes by key and code 4 reads again, so an empty view confirms the delete.
		table.applyTableData(dq, 3, key);
		table.applyTableData(dq, 4, key);
		assertEquals(0, dq.getDataView(TABLE).getRowCount());
	}

	@Test
	void readsTheColumnsAgainAfterALookupFailed() throws Exception
	{
		DatabaseQuery dq = new DatabaseQuery(TestPool.open());
		DBTableUtil util = new DBTableUtil();
		// Drops the table so that the first lookup runs while the table is absent.
		dq.doSQLStatement("DROP TABLE IF EXISTS DS_TEST_LATE");
		// The table is not there yet, so the metadata query fails.
		assertEquals(0, util.getParameters(TestPool.POOL, "DS_TEST_LATE").size());
		dq.doSQLStatement("CREATE TABLE DS_TEST_LATE (ID INT)");
		try
		{
			// The second lookup must find the new column, so the empty result of the failed lookup
			// must not have been kept.
			assertEquals(1, util.getParameters(TestPool.POOL, "DS_TEST_LATE").size());
		}
		finally
		{
			// Dropping in finally lets the next run start without the table.
			dq.doSQLStatement("DROP TABLE DS_TEST_LATE");
		}
	}

	@Test
	void buildsTheSqlOfATableFromItsColumns() throws Exception
	{
		DBTableUtil util = new DBTableUtil();
		List<DataStoreParamIntf> fields = util.getParameters(TestPool.open(), TABLE);
		List<DataStoreParamIntf> bound = new ArrayList<DataStoreParamIntf>();
		// Every column but the identity ITEMID appears in table order with one placeholder each;
		// the bound list is passed in empty.
		assertEquals("INSERT INTO DS_TEST_ITEM (NAME, NOTES, QTY, PRICE, ACTIVE, CREATEDDATE, DATA) VALUES (?, ?, ?, ?, ?, ?, ?)",
				util.getTableInsertStr(TABLE, fields, bound));
		assertEquals("UPDATE DS_TEST_ITEM SET NAME= ?, NOTES= ?, QTY= ?, PRICE= ?, ACTIVE= ?, CREATEDDATE= ?, DATA= ? WHERE ITEMID= ?",
				util.getTableUpdateStr(TABLE, fields, bound, false));
		assertEquals("DELETE FROM DS_TEST_ITEM WHERE ITEMID = ?", util.getTableDeleteStr(TABLE, fields, bound));
		// The exact match includes the two spaces between * and FROM.
		assertEquals("SELECT *  FROM DS_TEST_ITEM WHERE ITEMID= ?", util.getTableSelectStr(TABLE, fields));

		DatabaseQuery dq = new DatabaseQuery(TestPool.POOL);
		// NAME is required and NOTES is not, per the table metadata.
		assertTrue(dq.getMetadata(TABLE).getType("NAME").isRequired());
		assertFalse(dq.getMetadata(TABLE).getType("NOTES").isRequired());
	}
}
