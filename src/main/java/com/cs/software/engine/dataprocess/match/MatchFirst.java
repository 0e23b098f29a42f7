/*
 * Finds the first occurrence of the pattern in the line from the given column, and records the
 * offset just past it.
 */
package com.cs.software.engine.dataprocess.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;

public class MatchFirst extends MatchBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception {
		boolean found = false;
		String val = aData.substring(aColumnStart);

		token = null;

		// Not trimmed, so spaces in the pattern are part of the search.
		String match = aMatch.substring(6);
		foundPos = val.indexOf(match);
		if (foundPos >= 0) {
			// Example: "=" in "a=b=c" sits at 1, giving 2. When the pattern is absent, foundPos
			// stays -1.
			foundPos = foundPos + match.length();
			found = true;
		}

		return found;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
