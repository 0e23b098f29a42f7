/*
 * The inverse of MatchEqual: succeeds when the rest of the line from the given column differs from
 * the pattern, ignoring case.
 */
package com.cs.software.engine.dataprocess.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;

public class MatchNotEqual extends MatchBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception {
		boolean found = false;
		String val = aData.substring(aColumnStart);

		token = null;
		String match = aMatch.substring(9).trim();
		found = !val.equalsIgnoreCase(match);
		if (found) {
			// On success the offset is the length of the compared text.
			this.foundPos = val.length();
		}

		return found;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
