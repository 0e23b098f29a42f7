package com.cs.software.engine.util.mail;

/**
 * Thrown by POPClient when the POP server cannot be reached or answers with an error.
 */
public class POPException extends Exception
{
	private static final long serialVersionUID = 1L;
	private final static int DEF_ERROR_CODE = -9119;

	public POPException(String aMessage) {
		super(aMessage);
	}

	/**
	 * The same -9119 default the other engine classes return.
	 */
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
