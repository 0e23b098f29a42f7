/*
 * Sends a plain-text message by speaking SMTP directly over a socket. Setters gather sender,
 * subject, body and space-separated recipient lists; send calls createMessage to turn them into a
 * table of command and expected-reply pairs, then walks that table, writing each command and
 * checking the last line of each reply against the expected prefix. format builds the DATA payload
 * from the headers and body. A failed step jumps to QUIT, and the failing reply is thrown once the
 * socket is closed.
 */
package com.cs.software.engine.util.mail;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal SMTP client that sends a plain message over a socket.
 */
public class SimpleMailMsg
{
	private               static final int DEF_ERROR_CODE = -9119;
	private               static Logger   cat          	  = LoggerFactory.getLogger(SimpleMailMsg.class.getName());
	public static final String    SMTP_DEFAULT    = "mail.example";
	public               final int       SMTP_PORT       = 25;
	private               static final String SPACE           = " ";

	/**
	 * Column indexes into each row of steps: the text to write, then the reply prefix that counts
	 * as success.
	 */
	private final int COMMAND = 0;
	private final int REPLY   = 1;

	/**
	 * Recipient lists held as addresses joined by single spaces; each stays null until its first
	 * setter call, and the counts tell the setters whether to start a new buffer or append.
	 */
	private StringBuffer to     = null;
	private StringBuffer cc     = null;
	private StringBuffer bcc    = null;
	private StringBuffer bodyStr;
	private String       subject;
	private String       from;
	private String       mailHost;

	private int          toCount  = 0;
	private int          ccCount  = 0;
	private int          bccCount = 0;

	/**
	 * Rebuilt by createMessage on every send, so it reflects the fields as they are at that
	 * moment.
	 */
	private String[][]   steps;

	/**
	 * Body and subject start as a single space rather than null, so format never appends the text
	 * null for them.
	 */
	public SimpleMailMsg() {
		bodyStr  = new StringBuffer(SPACE);
		mailHost = SMTP_DEFAULT;
		subject  = SPACE;
	}

	/**
	 * A null host falls back to SMTP_DEFAULT.
	 */
	public void init(String aMailHost) {
		if (aMailHost == null) {
			mailHost = SMTP_DEFAULT;
		}
		else {
			mailHost = aMailHost;
		}
	}

	/**
	 * Clears only the recipients; from, subject, body and host carry over to the next message.
	 * setTo must be called again before send, since createMessage and format read to.
	 */
	public void initMsg() {
		to  = null;
		cc  = null;
		bcc = null;
		toCount  = 0;
		ccCount  = 0;
		bccCount = 0;
	}

	/**
	 * The first call after initMsg replaces the list and later calls append. Addresses must not
	 * contain spaces: createMessage splits on single spaces, so such an address would yield two
	 * RCPT TO commands.
	 */
	public void setTo(String aTo) {
		if (toCount == 0) {
			to = new StringBuffer(aTo);
		} else {
			to.append(SPACE + aTo);
		}
		toCount++;
	}

	public void setCc(String aCc) {
		if (ccCount == 0) {
			cc = new StringBuffer(aCc);
		} else {
			cc.append(SPACE + aCc);
		}
		ccCount++;
	}

	public void setBcc(String aBcc) {
		if (bccCount == 0) {
			bcc = new StringBuffer(aBcc);
		} 
		else {
			bcc.append(SPACE + aBcc);
		}
		bccCount++;
	}

	public void setFrom(String aFrom) {
		from = aFrom;
	}

	public void setSubject(String aSubject) {
		if (aSubject == null) {
			subject = SPACE;
		} else {
			subject = aSubject;
		}
	}

	public void createMessage() throws UnknownHostException {
		// Each row is a command and the expected reply prefix. The empty first command just reads
		// the server greeting. Every address in "to" gets its own RCPT TO, and cc and bcc
		// are not sent.
		List<String[]> steps = new ArrayList<String[]>();
		steps.add(new String[] { "", "2" });
		// getLocalHost can throw UnknownHostException here, which reaches send's caller before any
		// socket is opened.
		steps.add(new String[] { "HELO " + InetAddress.getLocalHost().getHostName() + "\r\n",
			"2" });
		steps.add(new String[] { "MAIL FROM: <" + from + ">\r\n", "2" });
		// For to = "a@x b@y" this adds two RCPT rows, giving eight steps with QUIT at index 7.
		for (String rcpt : to.toString().split(SPACE)) {
			steps.add(new String[] { "RCPT TO: <" + rcpt + ">\r\n", "2" });
		}
		steps.add(new String[] { "DATA\r\n", "354" });
		steps.add(new String[] { format() + "\r\n.\r\n", "2" });
		steps.add(new String[] { "QUIT\r\n", "2" });

		this.steps = steps.toArray(new String[0][]);
	}

	/**
	 * Builds the DATA payload: Date, From, Subject and To headers, a blank line, then the body.
	 * The terminating "\r\n.\r\n" is added by createMessage, not here.
	 */
	protected String format() {
		StringBuffer data = new StringBuffer(bodyStr.length() + 256);

		data.append("Date: ");
		data.append((new Date()).toString());
		data.append("\r\nFrom: ");
		data.append(from);
		data.append("\r\nSubject: ");
		data.append(subject);
		data.append("\r\nTo: ");
		// setTo must have been called first; otherwise to is null here. The header lists the
		// addresses separated by commas.
		data.append(to.toString().replace(SPACE, ", "));
		data.append("\r\n\r\n");
		// Because the body follows "\r\n\r\n", a dot at its very start is also preceded by \n and
		// gets doubled by the replace below, so ".x" goes out as "..x".
		data.append(bodyStr.toString());
		// A dot that starts a line is doubled, so the server neither drops it nor ends the data there.
		return data.toString().replace("\n.", "\n..");
	}

	public void send() throws Exception, UnknownHostException, IOException {
		send(mailHost, SMTP_PORT);
	}

	public void send(String mailhost, int port) throws Exception,
			UnknownHostException, IOException {

		// createMessage runs before connecting, so a missing to list or an unresolvable local host
		// fails without opening a socket.
		createMessage();

		Socket socket = new Socket(InetAddress.getByName(mailhost), port);

		try {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			String lookahead;
			String error = null;

			int state = 0;
			while (state < steps.length) {
				out.writeBytes(steps[state][COMMAND]);
				// flush pushes the command out before the blocking read for its reply.
				out.flush();

				// skip continuation lines of multi-line replies
				do {
					// Lines like "250-..." continue a reply and "250 ..." or a bare "250" ends it;
					// charAt(3) is the character after the three-digit code.
					lookahead = in.readLine();
					// End of stream before a final reply line becomes an IOException; the finally
					// block still closes the socket.
					if (lookahead == null) {
						throw new IOException("Connection closed by " + mailhost);
					}
				} while ((lookahead.length() > 3) && (lookahead.charAt(3) != ' '));

				// Only the prefix is compared: "2" accepts any 2xx code, such as 220 for the
				// greeting or 250 for MAIL FROM, while DATA needs 354.
				if (lookahead.startsWith(steps[state][REPLY])) {
					state++;
				} 
				else {
					// on error jump to QUIT, or stop if QUIT itself failed
					error = lookahead;
					// With one recipient, 7 steps: a failure at step 3 jumps to step 6 (QUIT) so the
					// session still ends cleanly. A failure at QUIT sets state to 7 and stops the loop.
					state = (state < steps.length - 1)
							? (steps.length - 1)
							: steps.length;
				}
			}

			// After a failure the QUIT reply is still read, but error keeps the first failing
			// reply unless QUIT also fails, in which case QUIT's reply replaces it; a run where
			// every step matches leaves error null and returns normally.
			if (null != error) {
				throw new Exception(error);
			}

		} 
		finally {
			if (socket != null) {
				socket.close();
			}
		}

	}

	/**
	 * A null body becomes a single space, matching the constructor default.
	 */
	public void setBody(String aMsgBody) {
		if (aMsgBody == null) {
			bodyStr = new StringBuffer(SPACE);
		} else {
			bodyStr = new StringBuffer(aMsgBody);
		}
	}
	
	/**
	 * Builds an HTML test page of mailto links for Accept, Reject and two reason codes, gives it
	 * to a MailMsg both as body and as a text/html section, and sends that MailMsg; a failure from
	 * send is logged.
	 */
	public static void main(String[] args) {
			
		MailMsg msg = new MailMsg();

		msg.init("mail.example");
		msg.initMsg();

		msg.setFrom("workflow@mail.example");
		msg.setSubject("Test HTML");
		
		StringBuffer 		bodyBuf = new StringBuffer();
		
		bodyBuf.append("<!DOCTYPE html><html>");
		bodyBuf.append("<head>");
		bodyBuf.append("<title>Workflow Email</title>");
		bodyBuf.append("</head>");
		bodyBuf.append("<body>");
		bodyBuf.append("<form id=\"mailform\" method=\"post\" action=\"mailto:recipient@mail.example\">");
		bodyBuf.append("<table>");
		bodyBuf.append("<tr><td>[Client HTML Body Will Go Here]</td></tr>");
		bodyBuf.append("<tr><td>"																												  	                                                                                                                                                                   + "</td></tr>");
		bodyBuf.append("<tr><td>"																												  	                                                                                                                                                                   + "</td></tr>");
		bodyBuf.append("<tr><td>");		
		bodyBuf.append("<a href=\"mailto:recipient@mail.example" + "?Subject=Workflow&Body=ID:" + 1234567890 + ":Accept\n Reason Code:\" style=\"font-size:16px; font-weight: bold; font-family: Helvetica, Arial, sans-serif; text-decoration: none; line-height:40px; width:100%; display:inline-block\">"											+ "<span style=\"color: green\">Accept</span></a>");;
		bodyBuf.append("</td></tr>");	
		bodyBuf.append("<tr><td>"																												  	                                                                                                                                                                   + "</td></tr>");
		bodyBuf.append("<tr><td>");		
		bodyBuf.append("<a href=\"mailto:recipient@mail.example" + "?Subject=Workflow&Body=ID:" + 1234567890 + ":Reject\n Reason Code:\"" + " style=\"font-size:16px; font-weight: bold; font-family: Helvetica, Arial, sans-serif; text-decoration: none; line-height:40px; width:100%; display:inline-block\">"		      																																											+ "<span style=\"color: red\">Reject</span></a>");
		bodyBuf.append("</td></tr>");	
		bodyBuf.append("<tr><td>Reject (Please Select a Reason Code)");
		bodyBuf.append("</td></tr>");	
		bodyBuf.append("<tr><td>");		
		bodyBuf.append("<a href=\"mailto:recipient@mail.example" + "?Subject=Workflow&Body=ID:" + 1234567890 + ":Reject Reason Code: Reason 1\"" + " style=\"font-size:16px; font-weight: bold; font-family: Helvetica, Arial, sans-serif; text-decoration: none; line-height:40px; width:100%; display:inline-block\">"					+ "<span style=\"color: red\">" + "Reason 1" + "</span></a>");
		bodyBuf.append("</td></tr>");
		bodyBuf.append("<tr><td>");	
		bodyBuf.append("<a href=\"mailto:recipient@mail.example" + "?Subject=Workflow&Body=ID:" + 1234567890 + ":Reject Reason Code: Reason 2\"" + " style=\"font-size:16px; font-weight: bold; font-family: Helvetica, Arial, sans-serif; text-decoration: none; line-height:40px; width:100%; display:inline-block\">"					+ "<span style=\"color: red\">" + "Reason 2" + "</span></a>");
		bodyBuf.append("</td></tr>");
		
		
		bodyBuf.append("</form>");
		bodyBuf.append("</table>");
		bodyBuf.append("</body></html>");
		
		msg.setBody(bodyBuf.toString());
		msg.addBodySection(bodyBuf.toString(), "text/html; charset=utf-8");
		msg.setFrom("sender@mail.example");

		SimpleMailMsg smm = new SimpleMailMsg();
		
		smm.setTo("recipient@mail.example");
		smm.setFrom("workflow@mail.example");
		smm.setSubject("Test Simple Mail2");
		smm.setBody("This is a test of SimpleMailMsg");
		smm.init(null);

		try {
			msg.setTo("recipient@mail.example");
			
			msg.send();
		} 
		catch (Exception e) {
			if (!cat.isDebugEnabled())
				cat.warn("Redirecting exception to log file: " + e);
			else
				cat.warn("Redirecting exception to log file: ", e); 
		}
	}
	
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
