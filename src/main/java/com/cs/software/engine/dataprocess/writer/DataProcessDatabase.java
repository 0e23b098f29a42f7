/*
 * Writes record blocks named "Database" as rows of the table given by OutputTable.
 * processBlockDetail builds a map of the active fields keyed by field name, records errors, and
 * descends into sub-blocks only when there were none. For a "Database" block it adds the input
 * file name, then either saves the row at once for PDF input or queues it in saveList. Queued rows
 * are saved in batches of BATCH_SIZE, or sooner once a line near the end of a page is reached.
 * closeOutput saves whatever is still queued, so counter, saveList and finished carry state across
 * calls.
 */
package com.cs.software.engine.dataprocess.writer;

import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.DataProcessWriterIntf;
import com.cs.software.engine.datastore.DataStoreUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProcessDatabase implements DataProcessWriterIntf {

	private static Logger cat = LoggerFactory.getLogger(DataProcessDatabase.class.getName());

	/**
	 * Queued rows are sent in one SaveDataList call once this many have built up.
	 */
	private final static int BATCH_SIZE = 50;
	protected DataStoreUtil dataStore;
	protected Map<String, String> outputMap;
	protected List<Map<String, Object>> saveList;
	protected String outputType;
	protected Long userId;
	protected String tableName;
	/**
	 * Rows queued since the last batch save; set back to 0 after each save.
	 */
	protected int counter = 0;
	protected int remaining =0;
	protected int batchCount =0;
	/**
	 * Once set, nothing in this class clears it, so every row queued afterwards is saved at once
	 * as a batch of one.
	 */
	protected boolean finished = false;
	

	/**
	 * saveList exists from construction, so closeOutput can test it even when no row was ever
	 * queued.
	 */
	public DataProcessDatabase() {
		saveList = new ArrayList<Map<String, Object>>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cs.software.engine.dataprocess.DataProcessWriterIntf#openOutput(com.cs.
	 * software.engine.dataprocess.DataProcessConfigIntf)
	 */
	@Override
	public void openOutput(DataProcessConfigIntf aConfig) throws Exception {

		outputMap = aConfig.getOutputMap();
		outputType = outputMap.get("OutputType");
		tableName = outputMap.get("OutputTable");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cs.software.engine.dataprocess.DataProcessWriterIntf#processBlockDetail(
	 * com.cs.software.engine.dataprocess.DataProcessEngine,
	 * com.cs.software.engine.dataprocess.DataProcessBlock, int)
	 */
	@Override
	public void processBlockDetail(
			DataProcessEngine anEngine, 
			DataProcessBlock aBlock,
			int aCount) throws Exception {

		dataStore = anEngine.getDataStore();
		userId = new Long(1);

		Map<String, Object> dataMap = new HashMap<String, Object>();
		
		String name = aBlock.getName();
		// cb is one more than the count stored under this block name, or 1 when none is stored
		// (stored 4 gives 5). It is written back only when the block had no errors.
		Integer cb = anEngine.getCountBlockMap(name);
		if (cb == null) {
			cb = new Integer(1);
		}
		else {
			cb = new Integer(cb.intValue() + 1);
		}

		List<DataProcessField> fields = aBlock.getFields();
		StringBuffer errorBuf = new StringBuffer();
		int size = fields.size();
		for (int i = 0; i < size; i++) {
			anEngine.setSkipDateFormat(false);
			DataProcessField field = fields.get(i);
			if (field.isInactive()) {
				continue;
			}
			anEngine.setErrorCode(0);
			String val = anEngine.processField(aBlock, field);
			// Keyed by field name, not output name as the other writers use.
			dataMap.put(field.getName(), val);

			// Any positive code marks the field as failed, and the message tells validation
			// failures apart from other ones.
			int errorCode = anEngine.getErrorCode();

			if (errorCode > 0) {
				errorBuf.append(" ");
				errorBuf.append(field.getName());
				if (errorCode == DataProcessEngine.VALIDATION_ERROR_CODE)
					errorBuf.append("=\"Validation failure\"");
				else
					errorBuf.append("=\"Field level failure\"");

			}
			else if (val == null || val.equals("")) {
				// An empty or null value with no error code fails only for a required field; code
				// 100 is set so the engine sees the failure.
				if (field.isRequired()) {
					anEngine.setErrorCode(100);
					errorBuf.append(" ");
					errorBuf.append(field.getName());
					errorBuf.append("=\"Is Required\"");
				}
			}
		}

		if (errorBuf.length() > 0) {

			cat.error("Error processing Data capture template: " + errorBuf.toString());

		}
		else {
			anEngine.updateCountBlockMap(name, cb);
		}

		List<DataProcessBlock> subBlocks = aBlock.getBlocks();

		size = subBlocks.size();
		int subCount = aCount + 1;

		if (errorBuf.length() == 0) {
			for (int i = 0; i < size; i++) {
				DataProcessBlock block = subBlocks.get(i);
				block.resetDupValues();
				if (block.isInactive()) {
					continue;
				}

				block.setParentCurrentLine(aBlock.getCurrentLine());
				if (block.isUseParentLine()) {
					block.setCurrentLine(aBlock.getCurrentLine());
					block.setCurrentPage(aBlock.getCurrentPage());
				}
				anEngine.processBlock(block, subCount);

			}
		}

		if (errorBuf.length() > 0) {
			writeOutput("-->\n");
		}

		/*
		 * Check the parsing type. If it is PDF, we will load the data to database as we parse
		 */
		if (aBlock.getName().equalsIgnoreCase("Database")) {
			// The source file name is stored under FILENAME in every row of this block.
			dataMap.put("FILENAME", anEngine.getDataInputFileName());
			
			// Check for PDF file
			String fileType = anEngine.getInputFileType();
			// PDF rows are saved one by one as they are parsed, bypassing the batch.
			if (fileType != null && fileType.equalsIgnoreCase("pdf")) {
				dataStore.SaveData(tableName, dataMap, userId);
			}
			else {
				saveList.add(dataMap);
				counter++;
				int currentPage = aBlock.getCurrentPage();
				int currentLineNumber = aBlock.getCurrentLine();
				// Pages are numbered from 1, so page n is at list index n - 1.
				List<String> currentPageList = anEngine.getPageList(currentPage - 1);
				int currentPageSize = currentPageList.size();
				remaining = currentPageSize - currentLineNumber;
				
				// A remaining count of 1 ends the input. A count of 2 also ends it when the block
				// does not process an end match.
				if (remaining == 1) {
					finished = true;
				}
				else if (remaining == 2 &&  !aBlock.isProcessEndMatch()){
					finished = true;
				}

				/*
				 * Save to databases in batches.
				 */
				try {
					// For example, 120 queued rows with no finish are saved at rows 50 and 100;
					// the last 20 go either when finished is set or in closeOutput.
					if (counter == BATCH_SIZE || finished) {
						dataStore.SaveDataList(tableName, saveList, userId);
						counter = 0;
						saveList.clear();
						batchCount++;
					}
					if (finished) {
						long finishTime = System.currentTimeMillis();
						cat.info("Load data to table from file:" + anEngine.getDataInputFileName() + " Finish Time (ms) " + finishTime);
					}
				}
				catch (Exception ex) {
					throw ex;
				}
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cs.software.engine.dataprocess.DataProcessWriterIntf#writeHeaderOutput()
	 */
	@Override
	public void writeHeaderOutput() throws Exception {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cs.software.engine.dataprocess.DataProcessWriterIntf#writeOutput(java.
	 * lang.String)
	 */
	@Override
	public void writeOutput(String anOutputString) throws Exception {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cs.software.engine.dataprocess.DataProcessWriterIntf#closeOutput()
	 */
	@Override
	public void closeOutput() throws Exception {

		// The last batch is saved here when the end of the input was not seen by processBlockDetail
		if (!saveList.isEmpty()) {
			// saveList is only non-empty after a processBlockDetail call, and that call also set
			// dataStore.
			dataStore.SaveDataList(tableName, saveList, userId);
		}
		System.out.println("Conversion to Database Complete");
	}

}
