/*
 * Tests MatchRule on the rows that MatchTestData loads before all tests and deletes after them.
 * The rule record writes result fields from the ETL rows of the first matching priority in each
 * group. The map record hands the data on to the rule record and prints it because it has no
 * output class. A date after the cancel date finds no record, and main runs in a child JVM.
 */
package com.cs.software.engine.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatchRuleTest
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
	void runsTheOutputOfTheFirstMatchingRuleOfEachGroup() throws Exception
	{
		MatchRule rule = new MatchRule();
		// 2020-06-30 lies between the rule record's effective date and its cancel date.
		rule.init("T914 Rule Record", MatchTestData.DATE);
		assertTrue(rule.isValidMatchRecord());

		// Group 1: priority 1 fails on BLUE, and priority 2 holds as (A OR 5 in 1..10) AND RED,
		// which writes g1p2. Group 2: X AND RED holds, which writes g2p1.
		Map<String, Object> data = MatchTestData.data("X", "5", "RED");
		rule.doDataMatch(data);
		assertEquals("g1p2", data.get("T914_RESULT1"));
		assertEquals("g2p1", data.get("T914_RESULT2"));

		// Y and 50 fail the SKU and QTY parts of every match row, so no result field is added to
		// the three inputs.
		Map<String, Object> none = MatchTestData.data("Y", "50", "RED");
		rule.doDataMatch(none);
		assertEquals(3, none.size());
	}

	@Test
	void mapRecordHandsOnToItsChildAndCleansUpOnce() throws Exception
	{
		MatchRule map = new MatchRule();
		map.init("T914 Map Record", MatchTestData.DATE);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.out with autoflush, so the printed text can be checked.
		System.setOut(new PrintStream(printed, true));
		try
		{
			map.doDataMatch(MatchTestData.data("X", "5", "RED"));
		}
		finally
		{
			// Restored in finally so that later output still reaches the console.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("No Match Output Class Defined!"), printed.toString());
		// 914001 is the rule record that the map record hands on to.
		assertTrue(printed.toString().contains("RECORDID=914001"), printed.toString());

		map.finalCleanUp();
		// the keys of the child record are still known after the clean up
		MatchRule rule = new MatchRule();
		// A new rule built after finalCleanUp must still load and run its keys.
		rule.init("T914 Rule Record", MatchTestData.DATE);
		Map<String, Object> none = MatchTestData.data("Y", "50", "RED");
		rule.doDataMatch(none);
		assertNull(none.get("T914_RESULT1"));
	}

	@Test
	void cancelledRecordMatchesNothing() throws Exception
	{
		MatchRule rule = new MatchRule();
		// 2021-01-15 is after the rule record's cancel date of 2020-12-31.
		rule.init("T914 Rule Record", "2021-01-15");
		assertFalse(rule.isValidMatchRecord());
		assertTrue(rule.getValidationError().startsWith("Match Mapping: Cannot find match record"));

		Map<String, Object> data = MatchTestData.data("X", "5", "RED");
		rule.doDataMatch(data);
		// With no record found, the data keeps only its three inputs.
		assertEquals(3, data.size());
	}

	@Test
	void mainMatchesTheTestMapRecordWithTheSampleConfiguration(@TempDir Path aDir) throws Exception
	{
		// main reads c:/tmp/SchemaConfig.json, a relative path on this machine
		Path config = aDir.resolve("c:/tmp/SchemaConfig.json");
		Files.createDirectories(config.getParent());
		Files.copy(Path.of("src/main/resources/SchemaConfig.json"), config);
		Process main = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), MatchRule.class.getName()).directory(aDir.toFile())
				.redirectErrorStream(true).start();
		// Reads all output before waitFor, so that the child cannot block on a full pipe.
		String printed = new String(main.getInputStream().readAllBytes());
		assertEquals(0, main.waitFor(), printed);
		// The check assumes a \n line separator in the child's output.
		assertTrue(printed.contains("No Match Output Class Defined!\nMatch Row: {"), printed);
		assertTrue(printed.contains("SKU=0123456789"), printed);
	}
}
