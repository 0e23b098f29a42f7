/*
 * Finds where a named value sits in a line already split into alternating name and value tokens.
 * Those tokens must be set beforehand with setToken.
 */
package com.cs.software.engine.dataprocess.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;

public class MatchNameValuePair extends MatchBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception {
		boolean found = false;
		// Fourteen characters are dropped, and anything after a ":" in the rest is ignored.
		String match = aMatch.substring(14).trim();
		String[] matchParts = match.split(":");

		if (aFieldFlag) {

			String matchName = null;
			if (matchParts.length == 1) {
				matchName = match;
			} else {
				matchName = matchParts[0];
			}
			if (tokenData != null) {
				int size = tokenData.size();
				// Names sit at even positions, each followed by its value; foundPos is the
				// value's 1-based token number
				for (int x = 0; x < size; x++, x++) {
					if (matchName.equals(tokenData.get(x))) {
						// Example: tokens id, 7, name, Bob with the name "name" match at 2 and
						// give 4. A later duplicate name overwrites an earlier one, and a missing
						// name leaves foundPos unchanged.
						foundPos = x + 2;
					}
				}
			}

			// True for every field lookup, found or not; otherwise false.
			found = true;
		}
		return found;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
