/*
 * Checks DataStoreUtil on the shared test pool: SaveData inserts a row map, then updates or
 * deletes it by the key it filled in, SaveDataList inserts several, and connectToDB accepts an
 * encrypted password. Rows are named du-* so the test can clear and count only its own.
 */
package com.cs.software.engine.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cs.software.engine.util.key.DatabasePWDEncryption;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataStoreUtilTest
{
	private static final String TABLE = "DS_TEST_ITEM";

	/**
	 * TIMER_MESSAGE is not a column of the table; every save below must pass with it in the map.
	 */
	private Map<String, Object> row(String aName)
	{
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("NAME", aName);
		row.put("TIMER_MESSAGE", "not a column");
		return row;
	}

	private int count(DataStoreUtil aStore) throws Exception
	{
		DataView view = aStore.getData("duCount", "SELECT COUNT(*) FROM DS_TEST_ITEM WHERE NAME LIKE 'du-%'", null);
		return Integer.parseInt(view.getFieldStr(0, 0));
	}

	@Test
	void savesUpdatesAndDeletesRowsOfATable() throws Exception
	{
		DataStoreUtil store = new DataStoreUtil();
		store.setDataStorePoolName(TestPool.open());
		store.doSql("DELETE FROM DS_TEST_ITEM WHERE NAME LIKE ?", List.<Object>of("du-%"));

		Map<String, Object> row = row("du-1");
		// The first save inserts and stores the new ITEMID in the map; the second, with ITEMID
		// present, updates that same row, so one row holds QTY 2.
		store.SaveData(TABLE, row, 1L);
		row.put("QTY", 2);
		store.SaveData(TABLE, row, 1L);
		DataView view = store.getData("duOne", "SELECT NAME, QTY FROM DS_TEST_ITEM WHERE ITEMID = ?", List.of(row.get("ITEMID")));
		assertEquals(1, view.getRowCount());
		assertEquals(2, view.getField(0, "QTY"));

		store.SaveDataList(TABLE, List.of(row("du-2"), row("du-3")), 1L);
		assertEquals(3, count(store));
		// The DELETE_RECORD flag turns the next save into a delete, taking the count from three to
		// two.
		row.put(DataStoreUtil.DELETE_RECORD, Boolean.TRUE);
		store.SaveData(TABLE, row, 1L);
		assertEquals(2, count(store));
		// doSql returns the number of rows changed: du-2 and du-3 are what remains.
		assertEquals(2, store.doSql("DELETE FROM DS_TEST_ITEM WHERE NAME LIKE ?", List.<Object>of("du-%")));
		store.shutdown();
	}

	@Test
	void connectsWithAnEncryptedPassword() throws Exception
	{
		Map<String, String> settings = TestPool.settings("DSEncrypted");
		settings.put("Encrypted", "true");
		settings.put("EncryptClassName", DatabasePWDEncryption.class.getName());
		// The password is given encrypted; connectToDB has to decrypt it with the named class
		// before the ping query below can succeed.
		settings.put("Password", new DatabasePWDEncryption().encryptString("mypassword"));
		DataStoreUtil store = new DataStoreUtil();
		store.connectToDB(settings);
		assertEquals("DSEncrypted", store.getDataStorePoolName());
		assertEquals("1", store.getData("duPing", "SELECT 1", null).getFieldStr(0, 0));
	}
}
