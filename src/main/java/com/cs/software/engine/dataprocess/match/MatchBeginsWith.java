/*
 * Tests whether the line, from the given column on, starts with the pattern, and records where
 * that prefix ends.
 */
package com.cs.software.engine.dataprocess.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;

public class MatchBeginsWith extends MatchBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception {
		boolean found = false;
		String val = aData.substring(aColumnStart);

		token = null;
		// The first eleven characters are dropped and the rest trimmed, so spaces at the pattern's
		// edges cannot be matched.
		String match = aMatch.substring(11).trim();
		found = val.startsWith(match);
		if (found) {
			// Offset past the prefix, relative to aColumnStart: "ABC" on "ABCDEF" gives 3.
			this.foundPos = match.length();
		}

		return found;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
