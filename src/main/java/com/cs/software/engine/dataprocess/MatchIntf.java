package com.cs.software.engine.dataprocess;

import java.util.List;

/**
 * Finds a match string ("KEYWORD(" + arguments) in a line: tests lines that start or end a block,
 * and gives the position of a field's value.
 */
public interface MatchIntf {

	public void init(DataProcessConfigIntf aConfig, DataProcessEngine anEngine) throws Exception;

	/**
	 * aFieldFlag is true when locating a field's value and false when testing a start or end line.
	 * The engine resets position and length to 0 and sets the token first.
	 */
	public boolean findMatch(String aData, int aColumnStart, String aMatch, boolean aFieldFlag, DataProcessBlock aBlock)
			throws Exception;

	/**
	 * With no token this is a 0-based character index into the line.
	 */
	public int getFoundPosition();

	public void setFoundPosition(int aPosition);

	/**
	 * The number of tokens taken after the found one.
	 */
	public int getFoundPositionLength();

	public void setFoundPositionLength(int aLength);

	public void shutdown() throws Exception;

	/**
	 * Null after a match on the line text; otherwise the found position is a 1-based token number.
	 */
	public String getToken();

	public void setToken(String aToken, List<String> aTokenData);

	public int getDefError();
}
