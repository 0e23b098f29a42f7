/*
 * Picks one token from the line split by setTokens and tests it. For field lookups it only records
 * the token number from the match text, as MatchColumn does. Otherwise the test depends on the
 * text after the number: the token must be non-blank, match a regular expression, be blank, or
 * equal a given word.
 */
package com.cs.software.engine.dataprocess.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchToken extends MatchBase {
	private static final int DEF_ERROR_CODE = -9119;

	@Override
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception {
		boolean found = false;

		String val = aData.substring(aColumnStart);

		String fileToken = "\t";
		// The tab replaces the block's separator whenever the block has one. With no block token
		// the list is empty and every non-field test fails. The whole line is split, not just the
		// part from aColumnStart, and this local list is used instead of the tokenData field.
		List<String> tokenData = setTokens(aBlock.getToken(), fileToken, aData);

		String match = aMatch.substring(6).trim();
		String[] matchParts = match.split(":");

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
		} else if (matchParts.length == 1) {
			// "3" succeeds when the third token is not empty after trimming. A number below one or
			// past the last token gives false.
			this.foundPos = new Integer(match);
			if (tokenData != null && this.foundPos > 0 && this.foundPos <= tokenData.size()) {
				String tokenValue = tokenData.get(this.foundPos - 1);
				if (tokenValue != null) {
					tokenValue = tokenValue.trim();
					if (!tokenValue.equals("")) {
						found = true;
					}
				}
			}
		} else {
			this.foundPos = new Integer(matchParts[0]);
			if (tokenData != null && this.foundPos > 0 && this.foundPos <= tokenData.size()) {
				String tokenValue = tokenData.get(this.foundPos - 1);
				if (tokenValue != null) {
					tokenValue = tokenValue.trim();
					// The pattern is checked against the selected token; a pattern containing ":"
					// is cut at the first colon.
					if (matchParts[1].equalsIgnoreCase("REGEX")) {
						// Example: "2:REGEX:^\d+$" checks the second token with find, so an
						// unanchored pattern may match any part of it.
						String regexString = matchParts[2];
						Pattern pattern = Pattern.compile(regexString);
						Matcher matcher = pattern.matcher(tokenValue);
						found = matcher.find();
					} else if (matchParts[1].equalsIgnoreCase("BLANK")) {
						// "2:BLANK" succeeds only for a token that is empty after trimming.
						if (tokenValue.equals("")) {
							found = true;
						}
					} else if (tokenValue.equalsIgnoreCase(matchParts[1])) {
						// Any other word, as in "2:OK", must equal the trimmed token, ignoring
						// case.
						found = true;
					}
				}
			}
		}

		return found;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
