/*
 * Exercises ClassCache's reflection helpers and CloudFactory's service lookup: objects are built
 * from class names with or without constructor arguments, methods are called on them by name, and
 * a class name stored in the BSS_UTIL_JAVAEXTENSION table is read through a live DatabaseQuery and
 * instantiated.
 */
package com.cs.software.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.engine.datastore.DatabaseQuery;
import com.cs.software.engine.datastore.TestPool;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class ClassCacheTest
{
	@Test
	void createsObjectsAndRunsTheirMethods() throws Exception
	{
		ClassCache cache = new ClassCache();
		Object builder = cache.generateObject("java.lang.StringBuilder", new Object[] {"abc"});
		assertEquals("abc", cache.executeMethod(builder, "toString"));
		assertTrue(cache.generateObject("java.util.ArrayList") instanceof ArrayList);
		// An unknown class name is expected to give null, not an exception.
		assertNull(cache.generateObject("no.such.Class"));
	}

	@Test
	void createsTheExtensionClassOfTheTable() throws Exception
	{
		DatabaseQuery dq = new DatabaseQuery(TestPool.open());
		// The same delete runs before the insert and after the check, so the test starts and ends
		// with no row 9051 in the table.
		String delete = "DELETE FROM BSS_UTIL_JAVAEXTENSION WHERE JAVAEXTENSIONID = 9051";
		dq.doSQL(delete);
		dq.doSQL("INSERT INTO BSS_UTIL_JAVAEXTENSION (JAVAEXTENSIONID, EXT_TYPE, EXT_CLASSNAME) VALUES (9051, 'cc-test', 'java.util.ArrayList')");
		// The extension type and id select the inserted row, whose class name is expected to come
		// back as a new ArrayList.
		assertTrue(new ClassCache().ClassCacheJavaExtensions("cc-test", 9051L, dq) instanceof ArrayList);
		dq.doSQL(delete);
	}

	@Test
	void cloudFactoryGivesTheLocalFileService()
	{
		assertTrue(CloudFactory.getInstance().getCloudService(CloudFactory.CLOUD_SERVICE_FILE) instanceof FileUtil);
	}
}
