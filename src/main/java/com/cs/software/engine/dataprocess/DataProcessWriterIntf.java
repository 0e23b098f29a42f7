package com.cs.software.engine.dataprocess;

/**
 * Output of a data process: opened once, called by the engine for each record of a block, then
 * closed.
 */
public interface DataProcessWriterIntf {

	public void openOutput(DataProcessConfigIntf aConfig) throws Exception;

	/**
	 * Writes the record at the block's current line and runs its sub-blocks through the engine.
	 */
	public void processBlockDetail(DataProcessEngine anEngine, DataProcessBlock aBlock, int aCount) throws Exception;

	public void writeHeaderOutput() throws Exception;

	public void writeOutput(String aData) throws Exception;

	public void closeOutput() throws Exception;
}
