/*
 * Saves each processed record block into a data store. openOutput reads the output map and builds
 * the SchemaData object named by SchemaDataClass; it must run first, because setTableInfo uses
 * schemaData and schemaConfig. processBlockDetail, called by the engine for each block, finds the
 * block's table definition, builds a map of the active fields keyed by output name, and saves it.
 * It saves through TableInfoDB when a definition matches, otherwise directly under the block's
 * output name. Field errors are gathered into a text buffer, and when there are any the block's
 * sub-blocks are skipped.
 */
package com.cs.software.engine.dataprocess.writer;

import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.DataProcessWriterIntf;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.schema.SchemaConfigIntf;
import com.cs.software.engine.schema.SchemaData;
import com.cs.software.engine.schema.SchemaDataConfig;
import com.cs.software.engine.schema.SchemaDataConfigIntf;
import com.cs.software.engine.schema.TableInfo;
import com.cs.software.engine.schema.TableInfoDB;
import com.cs.software.engine.util.ClassCache;
import com.cs.software.engine.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataProcessDataStore implements DataProcessWriterIntf {

    protected DataStoreUtil dataStore;
    protected SchemaData schemaData;
    protected SchemaConfigIntf schemaConfig;
    protected SchemaDataConfigIntf schemaDataConfig;
    protected TableInfo tableInfo;
    protected List<TableInfo> tableInfoList;
    private TableInfoDB tableInfoDB;
    protected Map<String, String> outputMap;
	protected String outputType;
	protected Long userId;
	protected String schemaDataClass;
	
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cs.software.engine.dataprocess.DataProcessWriterIntf#openOutput(com.cs.
	 * software.engine.dataprocess.DataProcessConfigIntf)
	 */
	@Override
	public void openOutput(DataProcessConfigIntf aConfig) throws Exception {

		// outputType is not read elsewhere in this class; schemaDataClass names the class that
		// lists the tables of the schema configuration.
		outputMap = aConfig.getOutputMap();
		outputType = outputMap.get("OutputType");
		schemaDataClass = outputMap.get("SchemaDataClass");
		schemaConfig = JSONUtil.schemaConfigIntf;
		schemaData = (SchemaData) new ClassCache().generateObject(schemaDataClass);

	}

	/**
	 * Picks the table definition for one block by exact, case-sensitive name. It also replaces
	 * schemaDataConfig with a fresh config for that table on every call.
	 */
	private void setTableInfo (String aTableName) throws Exception {
	    
	    // The table list is built on the first block only and reused for every later block.
	    if (tableInfoList == null) {
	        tableInfoList = new ArrayList<TableInfo>();
	        // schemaData is created by openOutput from SchemaDataClass.
	        schemaData.createTableInfoJSON(tableInfoList);
	    }
	    
        schemaConfig.setTableInfo(tableInfoList);

        // If no table matches, tableInfo stays null, so the block is saved into its own table.
        tableInfo = null;
        int size = tableInfoList.size();
        for (int i = 0; i < size; i++) {
            TableInfo ti = tableInfoList.get(i);
            if (aTableName.equals(ti.getTableName())) {
                tableInfo = ti;
                break;
            }
        }
        
        // A new config for each block, so no data map from an earlier block carries over.
        schemaDataConfig = new SchemaDataConfig();
        schemaDataConfig.setTableName(aTableName);
           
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

		setTableInfo(aBlock.getOutputName());
		
		// Every save records user id 1.
		userId = new Long(1);

		StringBuilder errorBuf = new StringBuilder();
		List<DataProcessField> fields = aBlock.getFields();
		int size = fields.size();
		if (size > 0) {
			Map<String, Object> dataMap = new HashMap<String, Object>();
			for (int i = 0; i < size; i++) {
				// Date formatting is switched back on and the error code cleared before each
				// field, so a setting left by one field does not leak into the next.
				anEngine.setSkipDateFormat(false);
				DataProcessField field = fields.get(i);
				if (!field.isInactive()) {
					anEngine.setErrorCode(0);
					String val = anEngine.processField(aBlock, field);
					dataMap.put(field.getOutputName(), val);

					int errorCode = anEngine.getErrorCode();

					// Any positive code set while the field was processed marks it as failed; the
					// message tells the validation code apart from every other failure.
					if (errorCode > 0) {
						errorBuf.append(" ");
						errorBuf.append(field.getName());
						if (errorCode == DataProcessEngine.VALIDATION_ERROR_CODE) {
							errorBuf.append("=\"Validation failure\"");
						}
						else {
							errorBuf.append("=\"Field level failure\"");
						}

					}
					else if (val == null || val.equals("")) {
						// A field with no error code but an empty or null value fails only when
						// required. Code 100 is set on the engine so later getErrorCode calls see
						// the failure.
						if (field.isRequired()) {
							anEngine.setErrorCode(100);
							errorBuf.append(" ");
							errorBuf.append(field.getName());
							errorBuf.append("=\"Is Required\"");
						}
					}
				}
			}

			if (errorBuf.length() > 0) {

			}
			
			// The record is saved even when fields failed; errors only stop the sub-blocks below.
			if (tableInfo != null) {
			    
			    schemaDataConfig.setDataMap(dataMap);
			    
	            // TableInfoDB is created once and kept; only its table definition changes from
	            // block to block.
	            if (tableInfoDB == null) {
	                tableInfoDB = new TableInfoDB();
	                tableInfoDB.setDataStore(dataStore);
	            }
	            tableInfoDB.setTableInfo(tableInfo);
			    
                tableInfoDB.saveData(
                        dataStore.getDataStorePoolName(),
                        dataMap, 
                        userId, 
                        schemaDataConfig, 
                        "ETL Data Store");
            }
			else {
			    dataStore.SaveData(aBlock.getOutputName(), dataMap, userId);
			}
		}

		List<DataProcessBlock> subBlocks = aBlock.getBlocks();

		size = subBlocks.size();
		// Sub-blocks run one level deeper; for example, a block at count 2 passes 3 to its
		// children.
		int subCount = aCount + 1;

		if (errorBuf.length() == 0) {
			for (int i = 0; i < size; i++) {
				DataProcessBlock block = subBlocks.get(i);
				// Duplicate tracking is reset for every sub-block, inactive ones included, before
				// the inactive check.
				block.resetDupValues();
				if (block.isInactive()) {
					continue;
				}

				// Each active sub-block records the parent's line; those flagged to use it also
				// start at the parent's line and page.
				block.setParentCurrentLine(aBlock.getCurrentLine());
				if (block.isUseParentLine()) {
					block.setCurrentLine(aBlock.getCurrentLine());
					block.setCurrentPage(aBlock.getCurrentPage());
				}
				anEngine.processBlock(block, subCount);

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
	public void writeOutput(String aData) throws Exception {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.cs.software.engine.dataprocess.DataProcessWriterIntf#closeOutput()
	 */
	@Override
	public void closeOutput() throws Exception {
		System.out.println("Conversion to Data Store Complete");
	}
}
