/*
 * Checks two storage types: DataBlob keeps text as UTF-8 bytes, and the null expression that
 * TypeBigDecimal generates treats zero the same as null. That expression is compiled at run time
 * with the system Java compiler, loaded from a temporary directory and called by reflection.
 */
package com.cs.software.engine.datastore.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataBlobTest
{
	@Test
	void keepsTextAsUtf8Bytes() throws Exception
	{
		DataBlob blob = new DataBlob(Type.createFieldType(0, "DATA", "DATA", Type.FD_BLOB, 100, false));
		blob.setString(0, "Grüße");
		assertEquals("Grüße", blob.getString(0));
		// "Grüße" has five characters, but ü and ß take two bytes each in UTF-8, which gives 7
		// bytes.
		assertEquals(7, ((byte[]) blob.getObject(0)).length);
	}

	@Test
	void generatedBigDecimalCheckTakesZeroForNoValue(@TempDir Path aDir) throws Exception
	{
		// Wraps the generated expression as the return of a static method, so that it can be
		// compiled and called.
		Path src = Files.writeString(aDir.resolve("Check.java"), "public class Check { public static boolean set("
				+ "java.math.BigDecimal aValue) { return " + new TypeBigDecimal().buildNullExpression("aValue") + "; } }");
		// A result of 0 means the compile succeeded, so this needs a JDK rather than a bare
		// runtime.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.toString()));
		try (URLClassLoader loader = new URLClassLoader(new URL[] {aDir.toUri().toURL()}))
		{
			Method set = loader.loadClass("Check").getMethod("set", BigDecimal.class);
			// Zero and null both give false, and only a nonzero value such as 1.5 gives true.
			assertEquals(false, set.invoke(null, new BigDecimal(0.0)));
			assertEquals(false, set.invoke(null, (Object) null));
			assertEquals(true, set.invoke(null, new BigDecimal("1.5")));
		}
	}
}
