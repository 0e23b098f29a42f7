/*
 * Writes and removes the fixture rows of the match tests through one DataStoreUtil, opened on
 * first use. load first cleans, then inserts lookups, Java classes, table fields, two records,
 * their keys, five match rows and three ETL rows, in that order, because later rows refer to the
 * ids of earlier ones. Every id lies in 914001..914999, so clean deletes each table by that range.
 * TABLES and IDS are parallel: entry i names a table and its id column.
 */
package com.cs.software.engine.match;

import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.TestPool;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The rows of the rule matching tests, all with ids from 914001 on, in the shared database MyDb
 * on the pool of Variables.DS_MYSQL: a rule record with keys SKU, QTY, COLOR combined as
 * "(SKU OR QTY) AND COLOR", its ETL rows, and a MAP record that hands on to it.
 */
public class MatchTestData
{
	/**
	 * Falls between the rule record's effective date, 2020-01-01, and its cancel date, 2020-12-31.
	 */
	public static final String DATE = "2020-06-30";
	private static final String[] TABLES = {"cs_setup_lookup", "cs_setup_javaclass", "cs_setup_tablefield",
			"cs_map_record", "cs_map_recordkey", "cs_map_recordmatch", "cs_map_recordmatchetl"};
	private static final String[] IDS = {"LOOKUPID", "JAVACLASSID", "TABLEFIELDID", "RECORDID", "RECORDKEYID",
			"RECORDMATCHID", "RECORDMATCHETLID"};
	/**
	 * Opened once and reused by every later call in the JVM.
	 */
	private static DataStoreUtil store;

	public static DataStoreUtil open() throws Exception
	{
		if (store == null)
		{
			store = new DataStoreUtil();
			store.connectToDB(TestPool.settings(Variables.DS_MYSQL));
		}
		return store;
	}

	public static void insert(String aSql, Object... aValues) throws Exception
	{
		// The values bind in order to the placeholders of the SQL.
		open().doSql(aSql, Arrays.asList(aValues));
	}

	public static void load() throws Exception
	{
		// Cleaning first removes rows left by an earlier run that stopped early, so that the
		// inserts do not collide with them.
		clean();
		// Lookup 914001 is MAP and 914002 is RULE; the records refer to them through
		// LOOKUPID_MAPTYPE.
		insert("INSERT INTO cs_setup_lookup (LOOKUPID, TYPEVALUE) VALUES (?, ?), (?, ?)", 914001, "MAP", 914002, "RULE");
		// Class 914001 provides the T914VALUE operation; 914002 has no code name and serves as the
		// rule record's output class.
		insert("INSERT INTO cs_setup_javaclass (JAVACLASSID, CODENAME, CLASSNAME) VALUES (?, ?, ?), (?, NULL, ?)",
				914001, "T914VALUE", MatchFunctionValue.class.getName(), 914002, "com.cs.software.engine.match.output.MatchOutputETL");
		// Field ids 914001 to 914005 stand for SKU, QTY, COLOR, RESULT1 and RESULT2.
		insert("INSERT INTO cs_setup_tablefield (TABLEFIELDID, FIELDNAME) VALUES (?, ?), (?, ?), (?, ?), (?, ?), (?, ?)",
				914001, "T914_SKU", 914002, "T914_QTY", 914003, "T914_COLOR", 914004, "T914_RESULT1", 914005, "T914_RESULT2");
		// Record 914001 is the RULE record with an output class and a cancel date; record 914002
		// is the MAP record with neither.
		insert("INSERT INTO cs_map_record (RECORDID, RECORDIDSET, MATCHNAME, LOOKUPID_MAPTYPE, JAVACLASSID_OUTPUT, EFFECTIVEDATE, CANCELDATE)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, NULL, ?, NULL)",
				914001, 914001, "T914 Rule Record", 914002, 914002, "2020-01-01", "2020-12-31",
				914002, 914002, "T914 Map Record", 914001, "2020-01-01");
		// The rule record's key reads ( SKU OR QTY ) AND COLOR; the map record's key uses SKU
		// alone.
		insert("INSERT INTO cs_map_recordkey (RECORDKEYID, RECORDID, SORTORDER, TABLEFIELDID_FIELD1, LEADINGPARENS_FIELD1, LOGICALOP_FIELD1,"
				+ " TABLEFIELDID_FIELD2, TRAILINGPARENS_FIELD2, LOGICALOP_FIELD2, TABLEFIELDID_FIELD3)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, NULL, NULL, NULL, NULL, NULL, NULL)",
				914001, 914001, 1, 914001, "(", "OR", 914002, ")", "AND", 914003, 914002, 914002, 1, 914001);
		// group 1: priority 1 holds only without the parentheses, 2 matches, 3 matches but comes later
		rule(914001, 914001, 1, 1, null, "X", "1", "10", "BLUE");
		rule(914002, 914001, 1, 2, null, "A", "1", "10", "RED");
		rule(914003, 914001, 1, 3, null, "X", "1", "10", "RED");
		rule(914004, 914001, 2, 1, null, "X", "100", "200", "RED");
		// The map record's only match row hands on to record 914001 when SKU is X.
		rule(914005, 914002, 1, 1, 914001L, "X", null, null, null);
		// Each ETL row writes its fixed input value into a result field for one group and
		// priority, with no function.
		etl(914001, 1, 2, 914004, "g1p2", null, null);
		etl(914002, 1, 3, 914004, "g1p3", null, null);
		etl(914003, 2, 1, 914005, "g2p1", null, null);
	}

	/**
	 * Every match row uses the T914VALUE operation on all three fields; QTY takes a start and an
	 * end value.
	 */
	private static void rule(long anId, long aRecordId, int aGroup, int anOrder, Long aMapping, String aSku,
			String aQtyFrom, String aQtyTo, String aColor) throws Exception
	{
		insert("INSERT INTO cs_map_recordmatch (RECORDMATCHID, RECORDID, MATCHGROUP, PRIORITYORDER, RECORDID_MAPPING,"
				+ " OPERATION_FIELD1, STARTVALUE_FIELD1, OPERATION_FIELD2, STARTVALUE_FIELD2, ENDVALUE_FIELD2, OPERATION_FIELD3, STARTVALUE_FIELD3)"
				+ " VALUES (?, ?, ?, ?, ?, 'T914VALUE', ?, 'T914VALUE', ?, ?, 'T914VALUE', ?)",
				anId, aRecordId, aGroup, anOrder, aMapping, aSku, aQtyFrom, aQtyTo, aColor);
	}

	public static void etl(long anId, int aGroup, int anOrder, long aFieldId, String anInput, String aFunction,
			String aFunctionValue) throws Exception
	{
		// RECORDID is fixed at 914001 and SORTORDER at 1, so ETL rows exist only for the rule
		// record.
		insert("INSERT INTO cs_map_recordmatchetl (RECORDMATCHETLID, RECORDID, MATCHGROUP, PRIORITYORDER, SORTORDER,"
				+ " TABLEFIELDID_FIELD1, INPUTVALUE_FIELD1, FUNCTION_FIELD1, FUNCTIONVALUE_FIELD1) VALUES (?, 914001, ?, ?, 1, ?, ?, ?, ?)",
				anId, aGroup, anOrder, aFieldId, anInput, aFunction, aFunctionValue);
	}

	public static void clean() throws Exception
	{
		for (int i = 0; i < TABLES.length; i++)
		{
			// The table and column names come from the constant arrays; only the range bounds are
			// bound.
			insert("DELETE FROM " + TABLES[i] + " WHERE " + IDS[i] + " BETWEEN ? AND ?", 914001, 914999);
		}
	}

	public static Map<String, Object> data(String aSku, String aQty, String aColor)
	{
		// The keys match the table field names of the fixture.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("T914_SKU", aSku);
		data.put("T914_QTY", aQty);
		data.put("T914_COLOR", aColor);
		return data;
	}
}
