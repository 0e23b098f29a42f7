/*
 * Drives DatabaseQuery on the shared test pool: queries into named data views, paging with a total
 * count, XML output, each doSQL form, batches, BIT flags, nested transactions and stored routines.
 * Every row the tests write has a dq- name, and clean removes them before and after each test so
 * runs do not see each other's rows. The query name given to doQuery is the name its result is
 * read back by.
 */
package com.cs.software.engine.datastore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cs.software.api.DataStoreParamIntf;
import com.cs.software.engine.datastore.database.DBParam;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseQueryTest
{
	/**
	 * A new query object per test, all sharing the one pool TestPool opens.
	 */
	private DatabaseQuery dq;

	@BeforeEach
	void setUp() throws Exception
	{
		dq = new DatabaseQuery(TestPool.open());
		clean();
	}

	@AfterEach
	void tearDown() throws Exception
	{
		clean();
	}

	private void clean() throws Exception
	{
		dq.doSQL("DELETE FROM DS_TEST_ITEM WHERE NAME LIKE 'dq-%'");
	}

	private void insert(String aName, int aQty) throws Exception
	{
		dq.doSQL("INSERT INTO DS_TEST_ITEM (NAME, QTY) VALUES (?, ?)", List.<Object>of(aName, aQty), false);
	}

	private DBParam param(String aName, int aSqlType, Object aValue)
	{
		DBParam p = new DBParam(aName, 1, aSqlType);
		p.setObject(aValue);
		return p;
	}

	/**
	 * Counts through a named query so the parameterised doQuery form is used too.
	 */
	private int count(String aLike) throws Exception
	{
		dq.doQuery("dqCount", "SELECT COUNT(*) FROM DS_TEST_ITEM WHERE NAME LIKE ?", List.<Object>of(aLike), false);
		return Integer.parseInt(dq.getDataView("dqCount").getFieldStr(0, 0));
	}

	@Test
	void selectsIntoDataViewWithParamsRangeCountAndXml() throws Exception
	{
		insert("dq-a", 1);
		insert("dq-b", 2);
		insert("dq-c", 3);
		dq.doQuery("dqAll", "SELECT NAME, QTY FROM DS_TEST_ITEM WHERE NAME LIKE 'dq-%' ORDER BY NAME");
		DataView all = dq.getDataView("dqAll");
		assertEquals(3, all.getRowCount());
		assertEquals("dq-b", all.getFieldStr(1, "NAME"));
		// QTY comes back as an Integer, not as text.
		assertEquals(Integer.valueOf(2), all.getField(1, "QTY"));

		dq.doQuery("dqParam", "SELECT NAME FROM DS_TEST_ITEM WHERE NAME LIKE 'dq-%' AND QTY >= ? ORDER BY NAME",
				List.<DataStoreParamIntf>of(param("QTY", Types.INTEGER, 2)));
		assertEquals(2, dq.getDataView("dqParam").getRowCount());

		// With the range set to 1, 1 only the second row, dq-b, is returned, while the record
		// count still reports all three matches; both settings are reset so the next query is
		// unaffected.
		dq.setQueryRange(1, 1);
		dq.setQueryRecordCount(true);
		dq.doQuery("dqRange", "SELECT NAME FROM DS_TEST_ITEM WHERE NAME LIKE ? ORDER BY NAME", List.<Object>of("dq-%"), false);
		dq.resetQueryRange();
		dq.setQueryRecordCount(false);
		assertEquals(3, dq.getQueryRecordCount());
		// The XML wraps each row in the given row tag, one line per row, with the column names as
		// element names.
		assertEquals("<items>\n<item><NAME>dq-b</NAME></item>\n</items>\n", dq.getXmlData("dqRange", "items", "item"));
	}

	@Test
	void changesRowsThroughEachDoSqlForm(@TempDir Path aDir) throws Exception
	{
		insert("dq-u", 1);
		// doSQL returns the number of rows it changed.
		assertEquals(1, dq.doSQL("UPDATE DS_TEST_ITEM SET QTY = 5 WHERE NAME = 'dq-u'"));
		// A TEXT column is reported as LONGVARCHAR and takes text.
		DBParam notes = new DBParam("NOTES", 1, Types.LONGVARCHAR);
		notes.setObject("some notes");
		assertEquals(1, dq.doSQL("UPDATE DS_TEST_ITEM SET NOTES = ? WHERE NAME = ?",
				List.<DataStoreParamIntf>of(notes, param("NAME", Types.VARCHAR, "dq-u"))));
		File file = Files.writeString(aDir.resolve("update.sql"), "UPDATE DS_TEST_ITEM SET QTY = QTY + 1 WHERE NAME = 'dq-u'").toFile();
		// The statement in the file runs as written, taking QTY from 5 to 6.
		assertEquals(1, dq.doSQLFromFile(file));

		dq.doQuery("dqU", "SELECT QTY, NOTES FROM DS_TEST_ITEM WHERE NAME = 'dq-u'");
		assertEquals("6", dq.getDataView("dqU").getFieldStr(0, "QTY"));
		assertEquals("some notes", dq.getDataView("dqU").getFieldStr(0, "NOTES"));
		// doSQLStatement returns 0 here even though the row is removed, as the count after it
		// shows.
		assertEquals(0, dq.doSQLStatement("DELETE FROM DS_TEST_ITEM WHERE NAME = 'dq-u'"));
		assertEquals(0, count("dq-u"));
	}

	@Test
	void runsBatches() throws Exception
	{
		dq.addBatch("INSERT INTO DS_TEST_ITEM (NAME) VALUES ('dq-b1')");
		dq.addBatch("INSERT INTO DS_TEST_ITEM (NAME) VALUES ('dq-b2')");
		// Each statement of the plain batch reports one row.
		assertArrayEquals(new int[] {1, 1}, dq.doBatch());

		Timestamp time = Timestamp.valueOf("2026-03-04 05:06:07");
		DBParam name = new DBParam("NAME", 1, Types.VARCHAR);
		DBParam date = new DBParam("CREATEDDATE", 2, Types.TIMESTAMP);
		// Calling setObjectList in turn on both parameters adds one row of values each time: dq-b3
		// then dq-b4, both with the same time.
		name.setObjectList((Object) "dq-b3");
		date.setObjectList((Object) time);
		name.setObjectList((Object) "dq-b4");
		date.setObjectList((Object) time);
		String insert = "INSERT INTO DS_TEST_ITEM (NAME, CREATEDDATE) VALUES (?, ?)";
		assertEquals(2, dq.doBatch(insert, 2, List.<DataStoreParamIntf>of(name, date)).length);

		Map<String, Object> row = new HashMap<String, Object>();
		row.put("NAME", "dq-b5");
		row.put("CREATEDDATE", time);
		// doBatchSQL takes each row's values from a map, by the parameter names.
		dq.doBatchSQL(insert, List.<DataStoreParamIntf>of(name, date), List.of(row));

		// Two plain inserts, two listed rows and one mapped row give five dq-b rows.
		assertEquals(5, count("dq-b%"));
		dq.doQuery("dqB", "SELECT CREATEDDATE FROM DS_TEST_ITEM WHERE NAME = 'dq-b5'");
		// The timestamp reads back equal to the one written.
		assertEquals(time, dq.getDataView("dqB").getField(0, 0));
	}

	@Test
	void runsNoBatchAgainAfterARowBreaksARule() throws Exception
	{
		// A null NAME breaks its NOT NULL rule; the rows the driver ran are committed and must not
		// be inserted again.
		dq.addBatch("INSERT INTO DS_TEST_ITEM (NAME) VALUES ('dq-f1')");
		dq.addBatch("INSERT INTO DS_TEST_ITEM (NAME) VALUES (NULL)");
		assertThrows(Exception.class, () -> dq.doBatch());

		String insert = "INSERT INTO DS_TEST_ITEM (NAME) VALUES (?)";
		DBParam name = new DBParam("NAME", 1, Types.VARCHAR);
		name.setObjectList((Object) "dq-f2");
		name.setObjectList((Object) null);
		assertThrows(Exception.class, () -> dq.doBatch(insert, 2, List.<DataStoreParamIntf>of(name)));

		Map<String, Object> row = new HashMap<String, Object>();
		row.put("NAME", "dq-f3");
		assertThrows(Exception.class, () -> dq.doBatchSQL(insert, List.<DataStoreParamIntf>of(name),
				List.of(row, new HashMap<String, Object>())));
		// Three rows, dq-f1, dq-f2 and dq-f3: each batch keeps the row it ran before the failure,
		// and none is inserted twice.
		assertEquals(3, count("dq-f%"));
	}

	@Test
	void setsABitColumnFromCommonFlagText() throws Exception
	{
		DBParam flag = new DBParam("ACTIVE", 1, Types.BIT);
		for (String set : new String[] {"1", "Y", "yes", "t", "TRUE"})
		{
			// Text flags 1, Y, yes, t and TRUE set a BIT parameter to true, with any case accepted
			// by this list.
			flag.setObject(set);
			assertEquals(Boolean.TRUE, flag.getValue(), set);
		}
		for (String unset : new String[] {"0", "N", "no", "false"})
		{
			flag.setObject(unset);
			assertEquals(Boolean.FALSE, flag.getValue(), unset);
		}
	}

	@Test
	void rollsBackTheOuterTransactionWhenAnInnerOneRollsBack() throws Exception
	{
		// Two nested transactions: the inner doCommit(false) rolls back, and the outer
		// doCommit(true) then does not commit, so dq-t1 is gone.
		dq.doTransaction();
		dq.doTransaction();
		insert("dq-t1", 1);
		dq.doCommit(false);
		dq.doCommit(true);
		assertEquals(0, count("dq-t1"));

		// A single transaction committed with true keeps its row.
		dq.doTransaction();
		insert("dq-t2", 1);
		dq.doCommit(true);
		assertEquals(1, count("dq-t2"));
	}

	@Test
	void callsStoredProcedureAndFunction() throws Exception
	{
		// The procedure returns its names in a column called XmlData, which both procedure calls
		// below read.
		dq.doSQLStatement("CREATE OR REPLACE PROCEDURE DS_TEST_ITEMS(IN aPrefix VARCHAR(20)) "
				+ "SELECT NAME AS XmlData FROM DS_TEST_ITEM WHERE NAME LIKE CONCAT(aPrefix, '%') ORDER BY NAME");
		dq.doSQLStatement("CREATE OR REPLACE FUNCTION DS_TEST_ADD(a INT, b INT) RETURNS INT DETERMINISTIC RETURN a + b");
		insert("dq-p1", 1);
		insert("dq-p2", 2);

		// The result lands in a data view named after the procedure.
		dq.doStoredProcedure("DS_TEST_ITEMS", new String[] {"dq-p"});
		assertEquals("dq-p2", dq.getDataView("DS_TEST_ITEMS").getFieldStr(1, "XmlData"));
		// The string form joins the XmlData values of all rows with no separator.
		assertEquals("dq-p1dq-p2", dq.doStoredProcedureString("DS_TEST_ITEMS", new String[] {"dq-p"}).toString());
		// The value parameters bind after the return slot of the function.
		assertEquals(5, dq.doStoredProcedure("DS_TEST_ADD", new String[] {"2", "3"}, true));
	}
}
