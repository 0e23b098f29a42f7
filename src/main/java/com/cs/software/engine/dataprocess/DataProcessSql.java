package com.cs.software.engine.dataprocess;

import java.util.ArrayList;
import java.util.List;

/**
 * A named query of the template: the reader's input query, or the query of an SQL function or
 * validation.
 */
public class DataProcessSql {

	private String name;
	/**
	 * The placeholders are bound in the order of params.
	 */
	private String sqlStr;
	private String groupBy;
	private List<String> params = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public String getSqlStr() {
		return sqlStr;
	}

	public void setSqlStr(String aSqlStr) {
		this.sqlStr = aSqlStr;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(String aGroupBy) {
		this.groupBy = aGroupBy;
	}

	/**
	 * Literal values for the reader's query; field names for SQL functions and validations.
	 */
	public List<String> getParams() {
		return params;
	}

	public void setParams(List<String> aParams) {
		// Null becomes an empty list, so getParams never returns null.
		this.params = (aParams == null) ? new ArrayList<String>() : aParams;
	}
}
