package com.cs.software.engine.dataprocess;

import java.util.List;

/**
 * A data process template: its top-level blocks and its named queries.
 */
public interface DataProcessTemplateIntf {

	/**
	 * The engine runs the active ones in list order on every page.
	 */
	public List<DataProcessBlock> getBlocks();

	/**
	 * The query with that name, or null.
	 */
	public DataProcessSql getSql(String aSqlName);
}
