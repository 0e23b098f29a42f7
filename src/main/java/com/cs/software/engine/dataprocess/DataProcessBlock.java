package com.cs.software.engine.dataprocess;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of a template: the lines it takes as records (start and end match), its fields and its
 * nested blocks, and where the engine stands in the input while it runs.
 */
public class DataProcessBlock {

	private String name;
	private String outputName;
	private String parent;
	private String token;
	private String startMatch;
	private String endMatch;
	private boolean processEndMatch;
	private int number;
	private String bulkOutputRows;
	private boolean useParentLine;
	private boolean inactive;
	private List<DataProcessField> fields = new ArrayList<DataProcessField>();
	/**
	 * Nested blocks name this block as their parent.
	 */
	private List<DataProcessBlock> blocks = new ArrayList<DataProcessBlock>();

	// Where the engine stands: the 1-based page, the 0-based line in that page's line list and the
	// line of the parent's record.
	private int currentPage;
	private int currentLine;
	/**
	 * Starts at -1, which is no line, as lines are 0-based.
	 */
	private int parentCurrentLine = -1;
	private List<String> dupValues = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(String anOutputName) {
		this.outputName = anOutputName;
	}

	/**
	 * "root" for a top-level block, else the name of the enclosing block.
	 */
	public String getParent() {
		return parent;
	}

	public void setParent(String aParent) {
		this.parent = aParent;
	}

	/**
	 * Field separator of the block's lines; null when the lines are not split.
	 */
	public String getToken() {
		return token;
	}

	public void setToken(String aToken) {
		this.token = aToken;
	}

	public String getStartMatch() {
		return startMatch;
	}

	public void setStartMatch(String aStartMatch) {
		this.startMatch = aStartMatch;
	}

	public String getEndMatch() {
		return endMatch;
	}

	public void setEndMatch(String anEndMatch) {
		this.endMatch = anEndMatch;
	}

	/**
	 * Whether the line that matches the end match is a record too.
	 */
	public boolean isProcessEndMatch() {
		return processEndMatch;
	}

	public void setProcessEndMatch(boolean aFlag) {
		this.processEndMatch = aFlag;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int aNumber) {
		this.number = aNumber;
	}

	public String getBulkOutputRows() {
		return bulkOutputRows;
	}

	public void setBulkOutputRows(String aBulkOutputRows) {
		this.bulkOutputRows = aBulkOutputRows;
	}

	public boolean isUseParentLine() {
		return useParentLine;
	}

	public void setUseParentLine(boolean aFlag) {
		this.useParentLine = aFlag;
	}

	public boolean isInactive() {
		return inactive;
	}

	public void setInactive(boolean aFlag) {
		this.inactive = aFlag;
	}

	public List<DataProcessField> getFields() {
		// The live list, not a copy, so adding to it changes the block.
		return fields;
	}

	public void setFields(List<DataProcessField> aFields) {
		// Null becomes an empty list, so callers iterate without a null check; a given list is
		// kept, not copied.
		this.fields = (aFields == null) ? new ArrayList<DataProcessField>() : aFields;
	}

	public List<DataProcessBlock> getBlocks() {
		return blocks;
	}

	public void setBlocks(List<DataProcessBlock> aBlocks) {
		// Null becomes an empty list, as for the fields.
		this.blocks = (aBlocks == null) ? new ArrayList<DataProcessBlock>() : aBlocks;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int aPage) {
		this.currentPage = aPage;
	}

	public int getCurrentLine() {
		return currentLine;
	}

	public void setCurrentLine(int aLine) {
		this.currentLine = aLine;
	}

	public int getParentCurrentLine() {
		return parentCurrentLine;
	}

	public void setParentCurrentLine(int aLine) {
		this.parentCurrentLine = aLine;
	}

	public void resetDupValues() {
		dupValues.clear();
	}
}
