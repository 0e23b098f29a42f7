/*
 * Tests whether the line from the given column ends with the pattern, and records where that
 * ending starts.
 */
package com.cs.software.engine.dataprocess.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;

public class MatchEndsWith extends MatchBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception {
		boolean found = false;
		String val = aData.substring(aColumnStart);

		token = null;

		String match = aMatch.substring(9).trim();
		found = val.endsWith(match);
		if (found) {
			// Example: "report.csv" with ".csv" gives 10 - 4 = 6, the suffix start relative to
			// aColumnStart.
			this.foundPos = val.length() - match.length();
		}

		return found;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
