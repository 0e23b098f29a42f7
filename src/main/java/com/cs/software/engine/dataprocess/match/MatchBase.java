/*
 * Holds the shared state and defaults for the match classes: the engine and config from init, the
 * found position and length that findMatch sets and callers read back, and the current token with
 * its split data. findMatch here always returns false, so subclasses supply the real test.
 * setTokens and getTokens split a line on a separator while keeping whole any quoted field that
 * contains the separator.
 */
package com.cs.software.engine.dataprocess.match;

import com.cs.software.engine.dataprocess.DataProcessBlock;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.MatchIntf;

import java.util.ArrayList;
import java.util.List;

public class MatchBase implements MatchIntf {
	private static final int DEF_ERROR_CODE = -9119;

	protected DataProcessConfigIntf dataProcessConfigIntf;
	protected DataProcessEngine engine;
	protected List<String> tokenData;
	protected String token;
	/**
	 * Set by the last successful findMatch: a character offset in the text matchers, a column or
	 * token number in the field matchers.
	 */
	protected int foundPos;
	/**
	 * Count of the extra numeric parts in a column or token match, added to by subclasses.
	 */
	protected int foundPosLen;

	@Override
	public void init(DataProcessConfigIntf aConfig, DataProcessEngine anEngine) throws Exception {
		this.dataProcessConfigIntf = aConfig;
		this.engine = anEngine;
	}
	
	@Override
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception {
		return false;
	}

	@Override
	public int getFoundPosition() {
		return foundPos;
	}
	
	@Override
	public void setFoundPosition(int aPosition) {
		this.foundPos = aPosition;
	}

	@Override
	public int getFoundPositionLength() {
		return foundPosLen;
	}
	
	@Override
	public void setFoundPositionLength(int aLength) {
		this.foundPosLen = aLength;
	}

	@Override
	public void shutdown() throws Exception {
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public void setToken(String aToken, List<String> aTokenData) {
		this.token = aToken;
		this.tokenData = aTokenData;
	}

	/**
	 * The file token replaces the block token only when the block token is set. With no block
	 * token nothing is split and an empty list is returned, never null.
	 */
	protected List<String> setTokens(String aBlockToken, String aFileToken, String aData)
			throws Exception {
		List<String> tokenData = null;
		
		token = aBlockToken;
		if (token != null) {
			if (aFileToken != null) {
				token = aFileToken;
			}
			
			tokenData = getTokens(aData, token);
		}

		if (tokenData == null) {
			return new ArrayList<String>();
		}
		
		return tokenData;
	}

	// Splits the input on the tag, joining quoted fields that contain the tag
	protected List<String> getTokens(String anInput, String aTag) throws Exception {
		List<String> tokens = new ArrayList<String>();
		boolean inQuotes = false;
		StringBuffer buf = null;

		String data;
		// String.split treats the tag as a regular expression and drops trailing empty pieces.
		// Example: with tag "," the pieces a, "b, c", d become the tokens a, b,c, d.
		String[] fields = anInput.split(aTag);
		for (int i = 0; i < fields.length; i++) {
			data = fields[i];
			if (data == null) {
				data = "";
			} else {
				// Trimmed, so that spaces around a quoted field do not hide its quotes.
				data = data.trim();
			}

			if (inQuotes == false) {
				int len = data.length();
				if (len == 0) {
					tokens.add(data);
				} else if (data.charAt(0) == '\"' && data.charAt(len - 1) == '\"') {
					tokens.add(data.substring(1, len - 1));
				} else if (data.charAt(0) == '\"') {
					inQuotes = true;
					buf = new StringBuffer();
					buf.append(data.substring(1));
				} else {
					tokens.add(data);
				}
			} else if (data.length() == 0) {
				// An empty piece inside quotes adds nothing, not even the tag.
				buf.append(data);
			} else if (data.endsWith("\"")) {
				inQuotes = false;

				buf.append(aTag);
				buf.append(data.substring(0, data.length() - 1));
				tokens.add(buf.toString());

				buf = null;
			} else {
				// The tag goes back in front of each piece inside quotes, restoring the text that
				// split removed.
				buf.append(aTag);
				buf.append(data);
			}
		}
		// If the closing quote never arrives, the collected text is not added to the list.
		return tokens;
	}

	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
