/*
 * Runs data process jobs from their JSON job files and checks the records they write as JSON.
 * readJob parses a job file into a DataProcessConfig, which a test may edit (field types,
 * functions, matches, input file) before runJob points the output at the test's temporary
 * directory, runs the process and flattens the written out.json into "TABLE {fields}" strings.
 * Each test compares whole record lists, so the order of records and of fields inside each record
 * is part of what is checked.
 */
package com.cs.software.engine.dataprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cs.software.engine.util.JSONUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the data process jobs from their job files and reads back the JSON they write.
 */
class DataProcessTest {

	/**
	 * JUnit gives each test its own directory; every run inside one test writes the same out.json
	 * in it, so the records read back are those of the latest run.
	 */
	@TempDir
	Path outDir;

	private DataProcessConfig readJob(String aJobFile) throws Exception {
		return (DataProcessConfig) JSONUtil.getObjectFromData(Files.readAllBytes(Paths.get(aJobFile)), DataProcessConfig.class);
	}

	private List<String> runJob(String aJobFile) throws Exception {
		return runJob(readJob(aJobFile));
	}

	// Runs the job with its output in outDir; returns each record as "TABLE {fields}".
	private List<String> runJob(DataProcessConfig config) throws Exception {
		// Only the output place and file name are overridden; the writer and every other output
		// setting come from the job file as read.
		config.getOutputMap().put("OutputDir", outDir.toString());
		config.getOutputMap().put("OutputFileName", "out");
		// The template is passed next to the config it belongs to; here it is always the config's
		// own template, including any edits the test made to it.
		new DataProcess().runProcess(config, config.getTemplate());

		List<String> records = new ArrayList<String>();
		// The file is walked as a list of groups, each with a tableName and a dataList; a PRODUCT
		// group holding three records gives three strings, in file order.
		for (JsonNode group : new ObjectMapper().readTree(outDir.resolve("out.json").toFile())) {
			for (JsonNode record : group.get("dataList")) {
				// The record node prints as compact JSON in its own field order, so expected
				// strings must list fields in the order the job writes them.
				records.add(group.get("tableName").asText() + " " + record);
			}
		}
		return records;
	}

	@Test
	void sheetRowsAreWrittenAsJson() throws Exception {
		// The "loaded" field takes the run date, so the expected text is built from today's date
		// rather than a fixed one.
		String today = LocalDate.now().toString();
		// Both job files must yield the same three records; the job name is the assertion message
		// so a failure shows which file differed.
		for (String job : new String[] { "ProductLoad.json", "ProductLoadXls.json" }) {
			List<String> records = runJob("src/main/resources/dataprocess/" + job);
			assertEquals(List.of(
					"PRODUCT {\"sku\":\"A100\",\"name\":\"Blue Widget\",\"qty\":\"15\",\"price\":\"2.5\",\"ordered\":\"2026-11-03\",\"loaded\":\"" + today + "\"}",
					"PRODUCT {\"sku\":\"B200\",\"name\":\"Red Gadget\",\"qty\":\"22\",\"price\":\"0.1\",\"ordered\":\"2026-02-14\",\"loaded\":\"" + today + "\"}",
					"PRODUCT {\"sku\":\"C300\",\"name\":\"Green Bolt\",\"qty\":\"30\",\"price\":\"0.2\",\"ordered\":\"2026-07-01\",\"loaded\":\"" + today + "\"}"),
					records, job);
		}
	}

	@Test
	void pdfPagesAreMatchedIntoBlocks() throws Exception {
		// Each invoice gives one INVOICE, one CUSTOMER, one ITEM per line item and one TOTAL, in
		// the order they appear in the document.
		assertEquals(List.of(
				"INVOICE {\"invoiceNo\":\"1001\"}",
				"CUSTOMER {\"customer\":\"Acme Corp\"}",
				"ITEM {\"item\":\"Widget\",\"qty\":\"2\",\"price\":\"10.50\"}",
				"ITEM {\"item\":\"Gadget\",\"qty\":\"1\",\"price\":\"4.25\"}",
				"TOTAL {\"amount\":\"25.25\",\"currency\":\"USD\"}",
				"INVOICE {\"invoiceNo\":\"1002\"}",
				"CUSTOMER {\"customer\":\"Beta Ltd\"}",
				"ITEM {\"item\":\"Bolt\",\"qty\":\"10\",\"price\":\"0.10\"}",
				"ITEM {\"item\":\"Nut\",\"qty\":\"20\",\"price\":\"0.20\"}",
				"TOTAL {\"amount\":\"5.00\",\"currency\":\"USD\"}"),
				runJob("src/main/resources/dataprocess/InvoiceLoad.json"));
	}

	@Test
	void functionsAndMatchesGiveFieldValues() throws Exception {
		LocalDate today = LocalDate.now();
		// Relative date functions depend on the day of the run, so both records end with the same
		// tomorrow and yesterday fields built here.
		String relative = "\"tomorrow\":\"" + today.plusDays(1) + "\",\"yesterday\":\"" + today.minusDays(1) + "\"}";
		// Due is thirty days after ordered in both records: 2026-11-03 gives 2026-12-03 and
		// 2026-12-15 gives 2027-01-14. A missing required field is reported in ERRORMSG as "
		// EMAIL=Is Required", with a leading space, while the record is still written; the second
		// invoice has no CUSTOMER record at all.
		assertEquals(List.of(
				"INVOICE {\"invoiceNo\":\"500\"}",
				"DATES {\"ordered\":\"2026-11-03\",\"due\":\"2026-12-03\",\"days\":\"59\",\"monthEnd\":\"2026-11-30\","
						+ "\"qStart\":\"2026-10-01\",\"halfEnd\":\"2026-12-31\"," + relative,
				"CUSTOMER {\"name\":\"Acme\",\"code\":\"Acme_Corp\",\"short\":\"Acme\",\"email\":\"\","
						+ "\"ERRORMSG\":\" EMAIL=Is Required\"}",
				"REF {\"region\":\"EU\"}",
				"OPEN {\"state\":\"OPEN\"}",
				"ITEM {\"qty\":\"3\",\"amount\":\"31.60\",\"size\":\"single\",\"price\":\"10.60\"}",
				"ITEM {\"qty\":\"2\",\"amount\":\"8.60\",\"size\":\"single\",\"price\":\"4.35\"}",
				"TOTAL {\"currency\":\"USD\",\"suffix\":\"USD\"}",
				"INVOICE {\"invoiceNo\":\"500.5\"}",
				"DATES {\"ordered\":\"2026-12-15\",\"due\":\"2027-01-14\",\"days\":\"17\",\"monthEnd\":\"2026-12-31\","
						+ "\"qStart\":\"2026-10-01\",\"halfEnd\":\"2026-12-31\"," + relative,
				"REF {\"region\":\"US\"}",
				"PAID {\"state\":\"PAID\"}",
				"ITEM {\"qty\":\"11\",\"amount\":\"1.20\",\"size\":\"bulk\",\"price\":\"0.20\"}",
				"ITEM {\"qty\":\"21\",\"amount\":\"4.30\",\"size\":\"bulk\",\"price\":\"0.30\"}",
				"TOTAL {\"currency\":\"USD\",\"suffix\":\"USD\"}"),
				runJob("src/test/resources/dataprocess/FunctionLoad.json"));
	}

	@Test
	void failedFieldsAreReportedAndTemplateErrorsStopTheJob() throws Exception {
		// A value that does not parse as a date, an IFTHEN condition that cannot be evaluated or a
		// REGEX that does not compile fails the field, and the block's sub-blocks do not run.
		DataProcessConfig config = readJob("src/main/resources/dataprocess/InvoiceLoad.json");
		// Typing the invoice number field as DATE makes its text unparseable as a date.
		config.getTemplate().getBlocks().get(0).getFields().get(0).setDataType("DATE");
		DataProcessConfig badCondition = readJob("src/main/resources/dataprocess/InvoiceLoad.json");
		badCondition.getTemplate().getBlocks().get(0).getFields().get(0).setFunctions(List.of("IFTHEN(INVOICENO gt::big::small"));
		DataProcessConfig badRegex = readJob("src/main/resources/dataprocess/InvoiceLoad.json");
		badRegex.getTemplate().getBlocks().get(0).getFields().get(0).setFunctions(List.of("REGEX(["));
		for (DataProcessConfig failing : List.of(config, badCondition, badRegex)) {
			// The job still finishes: both invoices are written with only their number and the
			// field-level error, with no CUSTOMER, ITEM or TOTAL records after them.
			assertEquals(List.of(
					"INVOICE {\"invoiceNo\":\"1001\",\"ERRORMSG\":\" INVOICENO=Field level failure\"}",
					"INVOICE {\"invoiceNo\":\"1002\",\"ERRORMSG\":\" INVOICENO=Field level failure\"}"),
					runJob(failing));
		}

		DataProcessConfig unknown = readJob("src/main/resources/dataprocess/InvoiceLoad.json");
		// STARTSWITH is not a keyword the template accepts, so unlike the field failures above the
		// run throws, and runJob never reaches the JSON file.
		unknown.getTemplate().getBlocks().get(0).getFields().get(0).setMatch("STARTSWITH(INVOICE");
		Exception e = assertThrows(Exception.class, () -> runJob(unknown));
		// The message carries the whole rejected match text, including its opening parenthesis.
		assertEquals("Unknown keyword in template: STARTSWITH(INVOICE", e.getMessage());
	}

	@Test
	void tokenRulesCheckTheSelectedTokenAndQuotedCells() throws Exception {
		// The REGEX form is checked on token 1 alone: the region ends at B200, not at A100, whose name
		// holds a "B".
		DataProcessConfig config = readJob("src/main/resources/dataprocess/ProductLoad.json");
		config.getTemplate().getBlocks().get(0).setEndMatch("TOKEN(1:REGEX:B");
		List<String> records = runJob(config);
		// One record means the B200 row closed the region before it was written; matching on the
		// whole row would have closed it at A100.
		assertEquals(1, records.size());
		assertTrue(records.get(0).startsWith("PRODUCT {\"sku\":\"A100\""), records.get(0));

		// A quoted header cell with spaces around it still opens the region.
		Path sheet = outDir.resolve("quoted.xlsx");
		// A one-column sheet: a header cell with quotes and spaces around Sku, then one data row
		// D400.
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(sheet)) {
			Sheet rows = book.createSheet();
			rows.createRow(0).createCell(0).setCellValue(" \"Sku\" ");
			rows.createRow(1).createCell(0).setCellValue("D400");
			book.write(out);
		}
		config = readJob("src/main/resources/dataprocess/ProductLoad.json");
		// The edited job reads the new sheet in place of its own input file.
		config.getInputMap().put("InputFileName", sheet.toString());
		// The sku field is pointed at token 1, the only column this sheet has.
		config.getTemplate().getBlocks().get(0).getFields().get(0).setMatch("TOKEN(1");
		records = runJob(config);
		assertEquals(1, records.size());
		assertTrue(records.get(0).startsWith("PRODUCT {\"sku\":\"D400\""), records.get(0));
	}
}
