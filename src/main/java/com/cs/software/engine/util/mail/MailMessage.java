package com.cs.software.engine.util.mail;

/**
 * A mail message read from a POP server by POPClient: its main headers and its body.
 */
public class MailMessage
{
	private final static int DEF_ERROR_CODE = -9119;

	private String from;
	private String replyTo;
	private String to;
	private String subject;
	private String date;
	private String mimeVersion;
	private int    priority;
	private String contentType;
	private String body;

	public MailMessage() {
		super();
	}

	public void setFrom(String aFrom) {
		from = aFrom;
	}

	public void setReplyTo(String aReplyTo) {
		replyTo = aReplyTo;
	}

	public void setTo(String aTo) {
		to = aTo;
	}

	public void setSubject(String aSubject) {
		subject = aSubject;
	}

	public void setDate(String aDate) {
		date = aDate;
	}

	public void setMimeVersion(String aMimeVersion) {
		mimeVersion = aMimeVersion;
	}

	public void setPriority(int aPriority) {
		priority = aPriority;
	}

	public void setContentType(String aContentType) {
		contentType = aContentType;
	}

	public void setBody(String aBody) {
		body = aBody;
	}

	/**
	 * The headers one a line, then a blank line and the body.
	 */
	@Override
	public String toString() {
		// A header never set prints as "null" and an unset priority as 0; lines end in \n only,
		// not the CRLF that mail uses on the wire.
		return "From: " + from + "\nReply-To: " + replyTo + "\nTo: " + to + "\nSubject: " + subject
			+ "\nDate: " + date + "\nMIME-Version: " + mimeVersion + "\nX-Priority: " + priority
			+ "\nContent-Type: " + contentType + "\n\n" + body;
	}

	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
