/*
 * Checks match outputs against fixture rows that MatchTestData loads once before all tests and
 * removes after them. One test registers two conversion rows through MatchTestData.etl, one
 * SQL-based and one calling a function in a temporary JavaScript file. It then runs MatchOutputETL
 * and checks that the converted values appear in the data map. Another test drives ConvertSql
 * directly with a bound parameter. The last captures standard output to check that three printing
 * outputs echo their match row and data row.
 */
package com.cs.software.engine.match.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.api.MatchOutputIntf;
import com.cs.software.engine.match.MatchTestData;
import com.cs.software.engine.match.convert.ConvertSql;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatchOutputETLTest
{
	@BeforeAll
	static void load() throws Exception
	{
		MatchTestData.load();
	}

	@AfterAll
	static void clean() throws Exception
	{
		MatchTestData.clean();
	}

	@Test
	void writesTheConvertedFieldsIntoTheData(@TempDir Path aDir) throws Exception
	{
		Path script = aDir.resolve("convert.js");
		// The function upper-cases its input and appends '!', so the input "abc" comes back as
		// "ABC!", which the assertion on T914_QTY expects.
		Files.writeString(script, "function upper(aValue) { return aValue.toUpperCase() + '!'; }");
		MatchTestData.etl(914010, 3, 1, 914001, null, "com.cs.software.engine.match.convert.ConvertSql",
				"SELECT FIELDNAME FROM cs_setup_tablefield WHERE TABLEFIELDID = 914005");
		// The JavaScript converter's argument is the script path and the function name joined by
		// "::".
		MatchTestData.etl(914011, 3, 1, 914002, "abc", "com.cs.software.engine.match.convert.ConvertJavaScript",
				script + "::upper");

		// The group 3 and priority 1 here equal the second and third arguments of both etl calls
		// above, and the record id equals the fourth argument of the first call.
		Map<String, Object> matchMap = new HashMap<String, Object>();
		matchMap.put("RECORDID", 914001L);
		matchMap.put("MATCHGROUP", 3);
		matchMap.put("PRIORITYORDER", 1);
		Map<String, Object> data = new HashMap<String, Object>();
		MatchOutputIntf output = new MatchOutputETL();
		output.init(matchMap, data);
		output.runMatchOutput();
		assertEquals("T914_RESULT2", data.get("T914_SKU"));
		assertEquals("ABC!", data.get("T914_QTY"));
	}

	@Test
	void sqlConverterBindsTheInputValueToEachParameter() throws Exception
	{
		// The one name in the list binds the value given to doFunction to the single '?'
		// placeholder, so one converter answers for two different ids in turn.
		ConvertSql convert = new ConvertSql();
		convert.runFieldSql("T914Field", "SELECT FIELDNAME FROM cs_setup_tablefield WHERE TABLEFIELDID = ?",
				List.of("TABLEFIELDID"));
		assertEquals("T914_RESULT2", convert.doFunction("914005", null));
		assertEquals("T914_RESULT1", convert.doFunction("914004", null));
	}

	@Test
	void printingOutputsPrintTheirRows() throws Exception
	{
		MatchOutputIntf[] outputs = {new MatchOutputDataFlow(), new MatchOutputPricing(), new MatchOutputFileTemplate()};
		// The real stdout is kept and restored in finally, so a failing output cannot leave later
		// code printing into the buffer.
		PrintStream out = System.out;
		for (MatchOutputIntf output : outputs)
		{
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try
			{
				output.init(Map.of("MATCHGROUP", 1), Map.of("SKU", "A"));
				output.runMatchOutput();
			}
			finally
			{
				System.setOut(out);
			}
			// The captured text is passed as the failure message, so a failed check shows what was
			// actually printed.
			assertTrue(printed.toString().contains("Match Row: {MATCHGROUP=1}\nData Row: {SKU=A}"), printed.toString());
		}
	}
}
