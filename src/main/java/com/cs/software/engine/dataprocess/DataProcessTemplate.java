/*
 * Holds a template's top-level blocks and its named queries; the engine walks getBlocks on every
 * page and asks getSql for the query an SQL plug-in names.
 */
package com.cs.software.engine.dataprocess;

import java.util.ArrayList;
import java.util.List;

/**
 * The template of a job file: nested blocks and the named queries.
 */
public class DataProcessTemplate implements DataProcessTemplateIntf {

	private List<DataProcessBlock> blocks = new ArrayList<DataProcessBlock>();
	private List<DataProcessSql> sqlList = new ArrayList<DataProcessSql>();

	@Override
	public List<DataProcessBlock> getBlocks() {
		return blocks;
	}

	public void setBlocks(List<DataProcessBlock> aBlocks) {
		// A null list becomes empty, so getBlocks never returns null.
		this.blocks = (aBlocks == null) ? new ArrayList<DataProcessBlock>() : aBlocks;
	}

	public List<DataProcessSql> getSqlList() {
		return sqlList;
	}

	public void setSqlList(List<DataProcessSql> aSqlList) {
		this.sqlList = (aSqlList == null) ? new ArrayList<DataProcessSql>() : aSqlList;
	}

	@Override
	public DataProcessSql getSql(String aSqlName) {
		// The first query with that name wins, and unnamed queries never match, so a null name
		// gives null.
		for (DataProcessSql sql : sqlList) {
			if (sql.getName() != null && sql.getName().equals(aSqlName)) {
				return sql;
			}
		}
		return null;
	}
}
