/*
 * Applies a SQL LIKE style pattern, with "%" at either or both ends, to the line from the given
 * column, and records an offset for the match.
 */
package com.cs.software.engine.dataprocess.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;

public class MatchLike extends MatchBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception {
		boolean found = false;
		String val = aData.substring(aColumnStart);

		token = null;
		String match = aMatch.substring(5).trim();
		// "%x%" means contains, "%x" ends with, "x%" starts with, and a pattern with no "%" also
		// means contains.
		if (match.charAt(0) == '%') {
			if (match.charAt(match.length() - 1) == '%') {
				foundPos = val.indexOf(match.substring(1, match.length() - 1));
				if (foundPos >= 0) {
					// The two percent signs are subtracted: "%err%" on "an error" finds "err" at
					// 3, giving 3 + 5 - 2 = 6, just past it.
					foundPos = (foundPos + match.length()) - 2;
				}

				found = val.contains(match.substring(1, match.length() - 1));
			} else {
				found = val.endsWith(match.substring(1));
				if (found) {
					// where the suffix starts, as in MatchEndsWith
					foundPos = (val.length() - match.length()) + 1;
				}
			}
		} else if (match.charAt(match.length() - 1) == '%') {
			found = val.startsWith(match.substring(0, match.length() - 1));
			if (found) {
				// The prefix length without the "%": "ab%" gives 2.
				foundPos = match.length() - 1;
			}
		} else {
			// As in MatchFirst, the offset lands just past the first occurrence, or is -1 when the
			// pattern is absent.
			foundPos = val.indexOf(match);
			if (foundPos >= 0) {
				foundPos = foundPos + match.length();
			}

			found = val.contains(match.substring(0, match.length()));
		}

		return found;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}

}
