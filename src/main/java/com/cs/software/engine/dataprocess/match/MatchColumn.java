/*
 * Reads a fixed column number from the match text. It succeeds only for field lookups and never
 * inspects the line.
 */
package com.cs.software.engine.dataprocess.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;

public class MatchColumn extends MatchBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception {
		boolean found = false;
		// For the text after the seventh character, "5" sets foundPos to 5, and "5:10:X" sets 5
		// and adds one to foundPosLen for each later part that starts with a digit.
		String match = aMatch.substring(7).trim();
		String[] matchParts = match.split(":");
		// Without aFieldFlag the method returns false.
		if (aFieldFlag) {
			char c;
			if (matchParts.length == 1) {
				this.foundPos = new Integer(match);
			} else {
				this.foundPos = new Integer(matchParts[0]);
				int[] foundPosList = new int[matchParts.length - 1];
				String[] tokenSign = new String[matchParts.length - 1];

				for (int q = 0, x = 0, z = 1; z < matchParts.length; z++) {
					c = matchParts[z].charAt(0);
					// Parts that do not start with a digit are kept apart from the numeric ones.
					if (Character.isDigit(c)) {
						foundPosList[q] = new Integer(matchParts[z]).intValue();
						this.foundPosLen++;
						q++;
					} else {
						tokenSign[x] = matchParts[z];
						x++;
					}
				}
			}

			found = true;
		}

		return found;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
