package com.cs.software.engine.datastore.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataBlobTest
{
	@Test
	void keepsTextAsUtf8Bytes() throws Exception
	{
		DataBlob blob = new DataBlob(Type.createFieldType(0, "DATA", "DATA", Type.FD_BLOB, 100, false));
		blob.setString(0, "Grüße");
		assertEquals("Grüße", blob.getString(0));
		assertEquals(7, ((byte[]) blob.getObject(0)).length);
	}
}
