/*
 * Turns a column name from the match text into its header position through the engine, for field
 * lookups only.
 */
package com.cs.software.engine.dataprocess.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;

public class MatchColumnName extends MatchBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception {
		boolean found = false;
		// The text after the eleventh character is split on ":". The first part is the column
		// name, and later parts go through the same digit check as in MatchColumn.
		String match = aMatch.substring(11).trim();
		String[] matchParts = match.split(":");

		// Without aFieldFlag nothing is looked up and the method returns false.
		if (aFieldFlag) {
			String matchName = null;
			if (matchParts.length == 1) {
				matchName = match;

				// An unknown name gives null here and leaves foundPos at its earlier value.
				Integer colPos = engine.getHeaderPosition(matchName);
				if (colPos != null) {
					this.foundPos = colPos.intValue();
				}
			} else {
				matchName = matchParts[0];

				Integer colPos = engine.getHeaderPosition(matchName);
				if (colPos != null) {
					this.foundPos = colPos.intValue();
				}

				if (matchParts.length >= 2) {
					char c;
					int[] foundPosList = new int[matchParts.length - 1];
					String[] tokenSign = new String[matchParts.length - 1];
	
					for (int q = 0, x = 0, z = 1; z < matchParts.length; z++) {
						c = matchParts[z].charAt(0);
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
			}

			// True for any field lookup, whether or not the name was found.
			found = true;
		}

		return found;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
