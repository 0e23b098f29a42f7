package com.cs.software.engine.dataprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.util.JSONUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the sample job OrderLoadSql.json on rows of its own (orders T12-*, products T12-*, business
 * calendar T12: Monday to Saturday, holidays 2026-12-24 and 2026-12-25 of its holiday calendar T12H)
 * on the server of scripts/mariadb.sh.
 */
class DataProcessSqlTest {
	private static final String JOB = "src/main/resources/dataprocess/OrderLoadSql.json";
	private static final String PDF = "src/main/resources/dataprocess/invoices.pdf";
	private static DataStoreUtil store;

	@BeforeAll
	static void setUp() throws Exception {
		JSONUtil.setSchemaConfigFile("src/main/resources/SchemaConfig.json");
		new DataStoreUtil().connectToDB(JSONUtil.schemaConfigIntf.getDatabaseMap());
		store = new DataStoreUtil();
		store.setDataStorePoolName(Variables.DS_MYSQL);
		cleanUp();
		store.doSql("INSERT INTO DP_PRODUCT (SKU, NAME) VALUES (?, ?)", List.<Object>of("T12-100", "Blue widget"));
		store.doSql("INSERT INTO DP_ORDER (ORDERNO, SKU, QTY, ORDERDATE) VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
				List.<Object>of("T12-1", "T12-100", 5, "2026-12-23", "T12-2", "T12-999", 2, "2026-12-24",
						"T12-3", "T12-100", 1, "2026-12-28"));
		// The holidays of T12H and of a second holiday calendar are saved in turn, so their rows interleave.
		Long holidays = save("BSS_UTIL_HOLIDAYCALENDAR", "BSSHOLIDAYCALENDARID", "CALENDARNAME", "T12H");
		Long other = save("BSS_UTIL_HOLIDAYCALENDAR", "BSSHOLIDAYCALENDARID", "CALENDARNAME", "T12X");
		save("BSS_UTIL_HOLIDAY", "BSSHOLIDAYID", "BSSHOLIDAYCALENDARID", holidays, "HOLIDAY", "2026-12-24");
		save("BSS_UTIL_HOLIDAY", "BSSHOLIDAYID", "BSSHOLIDAYCALENDARID", other, "HOLIDAY", "2026-12-28");
		save("BSS_UTIL_HOLIDAY", "BSSHOLIDAYID", "BSSHOLIDAYCALENDARID", holidays, "HOLIDAY", "2026-12-25");
		Long days = save("BSS_UTIL_BUSINESSDAYS", "BSSBUSINESSDAYSID", "MONDAY", "true", "TUESDAY", "true",
				"WEDNESDAY", "true", "THURSDAY", "true", "FRIDAY", "true", "SATURDAY", "true", "SUNDAY", "false");
		save("BSS_UTIL_CALENDAR", "BSSCALENDARID", "CALENDARNAME", "T12", "BSSHOLIDAYCALENDARID", holidays,
				"BSSBUSINESSDAYSID", days);
	}

	// Saves a row of column, value pairs and gives its new key.
	private static Long save(String aTable, String aKey, Object... aColumnValues) throws Exception {
		Map<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < aColumnValues.length; i += 2) {
			row.put((String) aColumnValues[i], aColumnValues[i + 1]);
		}
		store.SaveData(aTable, row, 1L);
		return ((Number) row.get(aKey)).longValue();
	}

	@BeforeEach
	void cleanOutput() throws Exception {
		deleteOutput();
	}

	private static void deleteOutput() throws Exception {
		store.doSql("DELETE FROM DP_ORDERLOAD WHERE ORDERNO LIKE ? OR FILENAME = ?", List.<Object>of("T12-%", PDF));
	}

	@AfterAll
	static void cleanUp() throws Exception {
		List<Object> rows = List.<Object>of("T12-%");
		List<Object> calendar = List.<Object>of("T12");
		List<Object> holidays = List.<Object>of("T12H", "T12X");
		deleteOutput();
		store.doSql("DELETE FROM DP_ORDER WHERE ORDERNO LIKE ?", rows);
		store.doSql("DELETE FROM DP_PRODUCT WHERE SKU LIKE ?", rows);
		store.doSql("DELETE FROM BSS_UTIL_HOLIDAY WHERE BSSHOLIDAYCALENDARID IN"
				+ " (SELECT BSSHOLIDAYCALENDARID FROM BSS_UTIL_HOLIDAYCALENDAR WHERE CALENDARNAME IN (?, ?))", holidays);
		store.doSql("DELETE FROM BSS_UTIL_BUSINESSDAYS WHERE BSSBUSINESSDAYSID IN"
				+ " (SELECT BSSBUSINESSDAYSID FROM BSS_UTIL_CALENDAR WHERE CALENDARNAME = ?)", calendar);
		store.doSql("DELETE FROM BSS_UTIL_CALENDAR WHERE CALENDARNAME = ?", calendar);
		store.doSql("DELETE FROM BSS_UTIL_HOLIDAYCALENDAR WHERE CALENDARNAME IN (?, ?)", holidays);
	}

	// The sample job on the T12 rows and calendar.
	private static DataProcessConfig job() throws Exception {
		String json = new String(Files.readAllBytes(Paths.get(JOB)), "UTF-8")
				.replace("ORD-%", "T12-%").replace("cUS::3", "cT12::6").replace("cUS::", "cT12::");
		return (DataProcessConfig) JSONUtil.getObjectFromData(json.getBytes("UTF-8"), DataProcessConfig.class);
	}

	private static void run(DataProcessConfig aConfig) throws Exception {
		new DataProcess().runProcess(aConfig, aConfig.getTemplate());
	}

	// The saved rows of the T12 orders or of the PDF; a query name holds one SQL text.
	private static DataView loaded(String aColumns) throws Exception {
		return store.getData("t12" + aColumns, "SELECT " + aColumns + " FROM DP_ORDERLOAD WHERE ORDERNO LIKE ?"
				+ " OR FILENAME = ? ORDER BY ORDERLOADID", List.<Object>of("T12-%", PDF));
	}

	@Test
	void readerRowsAreTheRecordsOfTheBlocks() throws Exception {
		run(job());
		DataView rows = loaded("ORDERNO, SKU, QTY, ORDERDATE");
		assertEquals(3, rows.getRowCount());
		assertEquals("T12-2", rows.getFieldStr(1, "ORDERNO"));
		assertEquals("T12-999", rows.getFieldStr(1, "SKU"));
		assertEquals("2", rows.getFieldStr(1, "QTY"));
		assertEquals("2026-12-24", rows.getFieldStr(1, "ORDERDATE").substring(0, 10));
	}

	@Test
	void databaseWriterReportsOnlyTheFailedFieldOfItsRow() throws Exception {
		// The unknown SKU of T12-2 fails its validation; T12-3 after it is good.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			run(job());
		} finally {
			System.setErr(err);
		}
		List<String> reported = log.toString("UTF-8").lines()
				.filter(line -> line.contains("Error processing Data capture template")).collect(Collectors.toList());
		assertEquals(1, reported.size());
		assertTrue(reported.get(0).endsWith("template:  SKU=\"Validation failure\""), reported.get(0));
	}

	@Test
	void readerStopsTheJobWhenItsQueryGivesNoRow() throws Exception {
		DataProcessConfig config = job();
		config.getTemplate().getSql("Orders").getParams().set(0, "T12-NONE");
		assertThrows(Exception.class, () -> run(config));
	}

	@Test
	void databaseWriterSavesTheLastBatchAtCloseAndPdfRowsOneByOne() throws Exception {
		DataProcessConfig config = job();
		config.getTemplate().getBlocks().get(0).setStartMatch("BEGINSWITH(T12-1");
		run(config);
		assertEquals(1, loaded("ORDERNO").getRowCount());

		config = (DataProcessConfig) JSONUtil.getObjectFromData(
				Files.readAllBytes(Paths.get("src/main/resources/dataprocess/InvoiceLoad.json")), DataProcessConfig.class);
		config.getOutputMap().put("WriterClassName", "com.cs.software.engine.dataprocess.writer.DataProcessDatabase");
		config.getOutputMap().put("OutputTable", "DP_ORDERLOAD");
		config.getTemplate().getBlocks().get(0).getBlocks().get(1).setName("Database");
		run(config);
		DataView rows = loaded("QTY, FILENAME");
		assertEquals(5, rows.getRowCount());
		assertEquals("20", rows.getFieldStr(4, "QTY"));
		assertEquals(PDF, rows.getFieldStr(4, "FILENAME"));
	}

	@Test
	void dataStoreWriterSavesTheColumnsOfTheSchemaTable() throws Exception {
		DataProcessConfig config = job();
		config.getOutputMap().put("WriterClassName", "com.cs.software.engine.dataprocess.writer.DataProcessDataStore");
		config.getOutputMap().put("SchemaDataClass", "com.cs.software.engine.schema.SchemaData");
		run(config);
		DataView rows = loaded("ORDERNO, SKU, PRODUCTNAME");
		assertEquals(3, rows.getRowCount());
		assertEquals("T12-100", rows.getFieldStr(0, "SKU"));
		// PRODUCTNAME is not a column of DP_ORDERLOAD in the schema configuration
		assertNull(rows.getField(0, "PRODUCTNAME"));

		// A block of a table the schema configuration does not list, after one that it lists, saves
		// into its own table: the product row of the key T12-1 takes the SKU as its name
		config = job();
		config.getOutputMap().put("WriterClassName", "com.cs.software.engine.dataprocess.writer.DataProcessDataStore");
		config.getOutputMap().put("SchemaDataClass", "com.cs.software.engine.schema.SchemaData");
		config.getTemplate().getBlocks().get(0).getBlocks().add((DataProcessBlock) JSONUtil.getObjectFromData(
				("{\"name\": \"Product\", \"outputName\": \"DP_PRODUCT\", \"parent\": \"Database\", \"token\": \"\\u0000\","
				+ " \"useParentLine\": true, \"fields\": [{\"name\": \"ORDERNO\", \"outputName\": \"ORDERNO\", \"match\": \"TOKEN(1\"},"
				+ " {\"name\": \"SKU\", \"outputName\": \"SKU\", \"match\": \"TOKEN(1\"},"
				+ " {\"name\": \"NAME\", \"outputName\": \"NAME\", \"match\": \"TOKEN(2\"}]}").getBytes("UTF-8"),
				DataProcessBlock.class));
		deleteOutput();
		store.doSql("INSERT INTO DP_PRODUCT (SKU, NAME) VALUES (?, ?)", List.<Object>of("T12-1", "Old"));
		run(config);
		assertEquals(3, loaded("ORDERNO").getRowCount());
		DataView product = store.getData("t12Product", "SELECT NAME FROM DP_PRODUCT WHERE SKU = ?", List.<Object>of("T12-1"));
		assertEquals("T12-100", product.getFieldStr(0, "NAME"));
	}

	// The records of the job written as JSON, one group per record.
	private static JsonNode writeJson(DataProcessConfig aConfig) throws Exception {
		aConfig.getOutputMap().put("WriterClassName", "com.cs.software.engine.dataprocess.writer.DataProcessJSON");
		aConfig.getOutputMap().put("OutputDir", "target");
		aConfig.getOutputMap().put("OutputFileName", "OrderLoadSqlTest");
		run(aConfig);
		return new ObjectMapper().readTree(new File("target/OrderLoadSqlTest.json"));
	}

	@Test
	void sqlFunctionLooksUpAndSqlValidationFailsUnknownValues() throws Exception {
		JsonNode records = writeJson(job());
		JsonNode found = records.get(0).get("dataList").get(0);
		JsonNode unknown = records.get(1).get("dataList").get(0);
		assertEquals("Blue widget", found.get("PRODUCTNAME").asText());
		assertEquals("", unknown.get("PRODUCTNAME").asText());
		assertEquals(" SKU=Validation failure", unknown.get("ERRORMSG").asText());
	}

	@Test
	void fieldMathAddsAndCountsBusinessDaysOfTheCalendar() throws Exception {
		JsonNode record = writeJson(job()).get(0).get("dataList").get(0);
		assertEquals("2027-01-01", record.get("SHIPDATE").asText());
		assertEquals("7", record.get("BUSINESSDAYS").asText());
		assertNull(record.get("ERRORMSG"));

		// A bare "c" takes Monday to Friday and the holidays of the default holiday calendar, the
		// schema's US (2026-12-25), not those of T12H, which is read first.
		DataProcessConfig config = job();
		config.getTemplate().getBlocks().get(0).getFields().get(5).setFunctions(List.of("FIELDMATH(+c::3"));
		assertEquals("2026-12-29", writeJson(config).get(0).get("dataList").get(0).get("SHIPDATE").asText());
	}
}
