/*
 * Writes processed record blocks as one JSON array into a file stream from a cloud file service.
 * openOutput picks the service from CloudTag, builds the file name, and opens the stream.
 * writeHeaderOutput writes "[", and closeOutput flushes pending groups, writes "]" and closes the
 * stream. processBlockDetail turns each block into one record object. Blocks whose parent is
 * "root" can gather several records into one group per block name, and the engine's
 * "<name>_COUNTER" entry tracks the position within that group. writeOutput puts commas between
 * groups, so calls must go in the order open, header, blocks, close.
 */
package com.cs.software.engine.dataprocess.writer;

import com.cs.software.api.FileUtilIntf;
import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessField;
import com.cs.software.engine.dataprocess.DataProcessWriterIntf;
import com.cs.software.engine.util.CloudFactory;
import com.cs.software.engine.util.JSONUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writer that produces one JSON file holding an array of {"tableName", "dataList"} objects,
 * grouping up to bulkRows records per object for root blocks.
 */
public class DataProcessJSON  implements DataProcessWriterIntf {

	
	protected CloudFactory cloudFactory;
	protected FileUtilIntf fileUtil;
	protected Map<String, String> outputMap;
	protected String outputType;
	/**
	 * Parsed from BulkRows, defaulting to 1; used by root blocks that set no bulk row count of
	 * their own.
	 */
	protected int bulkRowsSetting;
	protected int bulkRows = 1;
	protected int bulkCounter = 1;
	/**
	 * Parallel lists: the buffer at index i holds the open group for the block name at index i.
	 * Only blocks whose bulkRows is above 1 get an entry.
	 */
	protected List<String> outputRoots;
	protected List<StringBuilder> outputBufs;
	/**
	 * Cleared after the first write, so every later group is preceded by a comma.
	 */
	protected boolean firstGroup = true;
	
	public DataProcessJSON () {
	    
	    outputRoots = new ArrayList<String>();
	    outputBufs = new ArrayList<StringBuilder>();
	    
	}
	
	/* (non-Javadoc)
	 * @see com.cs.software.engine.dataprocess.DataProcessWriterIntf#openOutput(com.cs.software.engine.dataprocess.DataProcessConfigIntf)
	 */
	@Override
	public void openOutput(DataProcessConfigIntf aConfig) throws Exception {

        if (cloudFactory == null) {
            cloudFactory = CloudFactory.getInstance();
        }

	    outputMap = aConfig.getOutputMap();
        outputType = outputMap.get("OutputType");
        if (outputType == null || outputType.isEmpty())
            outputType = "json";
        String outputDir = outputMap.get("OutputDir");
        String outputFileName = outputMap.get("OutputFileName");
        String bucket = outputMap.get("Bucket");
        String cloudTagStr = outputMap.get("CloudTag");
        String bulkRowsStr = outputMap.get("BulkRows");
        if (bulkRowsStr == null || bulkRowsStr.isEmpty()) {
            bulkRowsSetting = 1;
        }
            else
                bulkRowsSetting = new Integer(bulkRowsStr);

        CloudFactory.CloudTag cloudTag = CloudFactory.getCloudTag(cloudTagStr);
        this.fileUtil = (FileUtilIntf) cloudFactory.getCloudService(cloudTag, CloudFactory.CLOUD_SERVICE_FILE);
        // kk is hour of day from 1 to 24.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_kkmmss");
        String dateStr = dateFormat.format(new Date());
        String loaderFileName = outputDir + File.separator;
        // With no name given, the file is the template name plus the timestamp; for example,
        // template "Orders" gives <dir>/Orders_<timestamp>.json.
        if (outputFileName == null || outputFileName.equalsIgnoreCase("USE_DEFAULT"))
            loaderFileName = loaderFileName + aConfig.getTemplateName() + "_" +  dateStr + ".json";
        else {
            loaderFileName = loaderFileName + outputFileName + ".json";
        }
        // Spaces anywhere in the path, OutputDir included, become underscores.
        loaderFileName = loaderFileName.replace(" ", "_");
        this.fileUtil.setBucketName(bucket);
        this.fileUtil.setFileName(loaderFileName);
        this.fileUtil.initFileStream(aConfig.getTemplateName(), ".tmp", true);
        
	}

	
	/* (non-Javadoc)
	 * @see com.cs.software.engine.dataprocess.DataProcessWriterIntf#processBlockDetail(com.cs.software.engine.dataprocess.DataProcessEngine, com.cs.software.engine.dataprocess.DataProcessBlock, int)
	 */
	@Override
	public void processBlockDetail(
			DataProcessEngine anEngine, 
			DataProcessBlock aBlock,
			int aCount) throws Exception {

	    String name = aBlock.getName();
	    // cb is the next count for this block name, starting at 1. It is saved back only for a
	    // record without errors.
	    Integer cb = anEngine.getCountBlockMap(name);
	    if (cb == null) {
	        cb = new Integer(1);
	    }
	    else {
	        cb = new Integer(cb + 1);
	    }
        
        // The group position is read back from the engine on each call; it starts at 1 when
        // nothing is stored yet.
        Integer counter = anEngine.getCountBlockMap(name + "_COUNTER");
        if (counter != null) {
            bulkCounter = counter.intValue();
        }
        else {
            bulkCounter = 1;
        }

	    String parent = aBlock.getParent();
        // Only root blocks can group records; every other block writes each record as a group of
        // one.
        if (parent != null && parent.equals("root")) {
            String blockBulkRows = aBlock.getBulkOutputRows();
            if (blockBulkRows == null || blockBulkRows.isEmpty())
                bulkRows = bulkRowsSetting;
            else
                bulkRows = new Integer(blockBulkRows);
        }
        else {
            bulkRows = 1;
            bulkCounter = 1;
        }
	    
        StringBuilder outBuf = null;
        // Grouping blocks reuse the buffer kept for their name; all other blocks get a fresh
        // buffer on each call.
        if (bulkRows > 1) {
            for (int i = 0; i < outputRoots.size(); i++) {
                if (name.equals(outputRoots.get(i))) {
                    outBuf = outputBufs.get(i);
                }
            }
            if (outBuf == null) {
                outBuf = new StringBuilder();
                outputRoots.add(name);
                outputBufs.add(outBuf);
            }
        }
        else 
            outBuf = new StringBuilder();

        int num = aBlock.getNumber();
        // When the block has a positive number, only that many error-free records are written.
        // With number 3, counts 1 to 3 go through, and count 4 returns before writing or visiting
        // sub-blocks.
        if (num > 0 && num < cb.intValue())
            return;
	    
		StringBuilder errorBuf = new StringBuilder();
		List<DataProcessField> fields = aBlock.getFields();
		int size = fields.size();
		if (size > 0) {
		    // The group's table name and list opening are written only with its first record.
		    if (bulkCounter == 1) {
	            outBuf.append(" {\"tableName\" : \"" + aBlock.getOutputName() + "\",\n");
	            outBuf.append("   \"dataList\" : [");
		    }
            StringBuilder attrBuf = new StringBuilder();
            
            // Later records in a group are separated by a comma.
            if (bulkCounter > 1)
                attrBuf.append(",\n                 {");
            else
                attrBuf.append("{");
            boolean firstAttr = true;
			for (int i = 0; i < size; i++) {
				anEngine.setSkipDateFormat(false);
				DataProcessField field = fields.get(i);
				if (field.isInactive()) {
				    continue;
				}
				anEngine.setErrorCode(0);
				String val = anEngine.processField(aBlock, field);
				if (!firstAttr)
					attrBuf.append(", \"");
				else
					attrBuf.append("\"");
				firstAttr = false;
				// The output name is written as it stands, without JSON escaping.
				attrBuf.append(field.getOutputName());
				attrBuf.append("\" : \"");
				// Values are escaped for JSON, a null value is written empty; the output name is
				// written as it stands.
				if (val != null)
					attrBuf.append(JSONUtil.convertToJSON(val));	
				attrBuf.append("\"");

				int errorCode = anEngine.getErrorCode();

				// Any positive code marks the field as failed; the message tells validation
				// failures apart from other ones.
				if (errorCode > 0) {
					errorBuf.append(" ");
					errorBuf.append(field.getName());
					if (errorCode == DataProcessEngine.VALIDATION_ERROR_CODE)
						errorBuf.append("=Validation failure");
					else
						errorBuf.append("=Field level failure");

				}
				else if (val == null || val.equals("")) {
					// An empty or null value with no error code fails only for a required field,
					// and code 100 is set on the engine.
					if (field.isRequired()) {
						anEngine.setErrorCode(100);
						errorBuf.append(" ");
						errorBuf.append(field.getName());
						errorBuf.append("=Is Required");
					}
				}
			}
			
			outBuf.append(attrBuf.toString());

			// The error text is added as an ERRORMSG member inside the same record object.
			if (errorBuf.length() > 0) {
	            outBuf.append(", \"ERRORMSG\" : \"");
                outBuf.append(errorBuf.toString());
                outBuf.append("\"\n");
			}
			else {
	            anEngine.updateCountBlockMap(name, cb);
			}

            outBuf.append("}");
            
            // The group is closed and written when it is full. With bulkRows 3, the counter goes
            // 1, 2, 3; the third record closes the list, writes the group and resets the counter
            // to 1. With bulkRows 1, every record closes and writes at once.
            if (bulkRows == bulkCounter) { 
                outBuf.append("      ]}\n");
                bulkCounter = 1;
                writeOutput(outBuf.toString());
                outBuf.delete(0, outBuf.length());
            }
            else {
                bulkCounter++;
                if (bulkRows == 1) {
                    writeOutput(outBuf.toString());
                }
            }
            // The next position is stored so the following record of this block continues the same
            // group.
            anEngine.updateCountBlockMap(name + "_COUNTER", new Integer(bulkCounter));

   		}

		List<DataProcessBlock> subBlocks = aBlock.getBlocks();

		size = subBlocks.size();
		int subCount = aCount + 1;

		// Sub-blocks run one level deeper, and only when this block had no field errors.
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

	}

	@Override
	public void writeHeaderOutput() throws Exception {
	    if (this.fileUtil != null) {
	        this.fileUtil.writeFileStream("[\n");
	    }

	}
	
	// Each call writes one group; the groups are separated by commas.
	@Override
	public void writeOutput(String aData) throws Exception {
	    if (this.fileUtil != null) {
	        if (!firstGroup)
	            this.fileUtil.writeFileStream(",\n");
	        firstGroup = false;
            this.fileUtil.writeFileStream(aData);
	    }
	}
    

	@Override
	public void closeOutput() throws Exception {

	    // Groups left unfinished are closed and written here. For example, 7 records with bulkRows
	    // 3 leave one record pending. Buffers emptied after a full group are skipped.
	    for (int i = 0; i < outputRoots.size(); i++) {
	        StringBuilder outBuf = outputBufs.get(i);
	        if (outBuf.length() > 0) {
	              outBuf.append("      ]}\n");
	              writeOutput(outBuf.toString());
	        }
	    }
	    
        if (this.fileUtil != null) {
            // The closing bracket matches the "[" written by writeHeaderOutput.
            this.fileUtil.writeFileStream("]\n");
            this.fileUtil.closeFileStream();
        }

	}
}
