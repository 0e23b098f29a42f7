package com.cs.software.engine.util.mail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Used to make connection to a POP3 mail server and handle reading a message
 *  from mail server.
 *
 */
public class POPClient {
	
	/**
	 * Value returned by getDefError; the other mail classes return the same number.
	 */
	private final static int DEF_ERROR_CODE = -9119;
	private static Logger   cat             = LoggerFactory.getLogger(POPClient.class.getName());
	private static final int DEFAULT_PORT = 110;
	private java.net.Socket socket;

	private java.io.BufferedReader in;
	private java.io.DataOutputStream out;

	private String mailServer = "";
	private String username = "";
	private String password = "";

	private int mailPort = DEFAULT_PORT;
	private int timeout = 0;
	private boolean delete = false;

	private boolean connected = false;

public POPClient() {
	super();
}
/**
 * Connect to the POP server
 *
 */
public void connect() throws POPException {
	String tmp;
	
	try {
		socket = new java.net.Socket(mailServer, mailPort);
		// A timeout of 0, the default, makes reads block with no limit.
		socket.setSoTimeout(timeout);
		in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
		out = new java.io.DataOutputStream(socket.getOutputStream());

		// Set before the login replies are read, so an IOException during USER/PASS clears it
		// again in the catch below, while any other exception type leaves it true.
		connected = true;
		
		tmp = in.readLine(); // connected
		cat.debug("Connected: " + tmp);
		
		// The USER and PASS replies are only logged, never checked. A rejected login shows up only
		// when a later command's reply fails to parse or match.
		out.writeBytes("USER " + username + "\r\n");
		tmp = in.readLine(); // sending user Id
		cat.debug("User Returned: " + tmp);
		
		out.writeBytes("PASS " + password + "\r\n");
		tmp = in.readLine(); // sending password
		cat.debug("Pass Returned: " + tmp);
	}
	catch (java.io.IOException ex) {
		connected = false;		
		throw new POPException(ex.getMessage());
	}
	catch (Exception ex) {
		throw new POPException(ex.getMessage());
	}
}
/**
 * disconnects from the POP server
 *
 */
public void disconnect() throws POPException {
	try {
		if (connected) {
			out.writeBytes("QUIT\r\n");
			in.close();
			out.close();
			socket.close();
			connected = false;
		}
	}
	catch (java.io.IOException ex) {
		throw new POPException(ex.getMessage());
	}
	catch (Exception ex) {
		throw new POPException(ex.getMessage());
	}
}
/**
 * Remove a message from the POP server
 *
 */
public void deleteMessage(int messageId) throws POPException {	
	try {
		if (!connected) {
			throw new POPException("POPClient not connected");
		}

		out.writeBytes("DELE " + messageId + "\r\n");

		String reply = in.readLine();

		if (reply.startsWith("-ERR")) {
			throw new POPException("Message " + messageId + " does not exist");
		}
	}
	catch (java.io.IOException ex) {
		throw new POPException(ex.getMessage());
	}
	catch (Exception ex) {
		throw new POPException(ex.getMessage());
	}
}
/**
 * Get email messages from server
 *
 */
public MailMessage[] getAllMessages() throws POPException {
	try {
		if (!connected) {
			throw new POPException("POPClient not connected");
		}

		int nbMessage = getMessageCount();
		MailMessage[] messages = new MailMessage[nbMessage];
		String reply;

		for (int i = 1; i <= nbMessage; i++) {

			// POP3 message numbers start at 1, so message i goes into slot i-1. For three
			// messages, RETR 1..3 fill slots 0..2.
			out.writeBytes("RETR " + i + "\r\n");
			reply = in.readLine();
			if (reply.startsWith("-ERR")) {
				throw new POPException("Message " + i + " does not exist");
			}			

			StringBuffer stringMsg = new StringBuffer();

			// A multi-line reply ends with a line holding only ".". That line is kept in the text,
			// and parseMessage relies on it to find the end of the body.
			while (true) {
				String line = in.readLine();

				stringMsg.append(line + "\r\n");

				if (line.equals(".")) {
					break;
				}
			}
			messages[i - 1] = parseMessage(stringMsg.toString());
		}

		// In POP3, DELE only marks a message until QUIT. Every message is parsed before any is
		// marked, so one that fails to parse leaves them all on the server.
		if (delete) {
			for (int i = 1; i <= nbMessage; i++) {
				deleteMessage(i);
			}
		}

		return messages;
	}
	catch (java.io.IOException ex) {		
		throw new POPException(ex.getMessage());
	}
	catch (Exception ex) {
		throw new POPException(ex.getMessage());
	}
}
/**
 * Get an email message from server
 *
 */
public MailMessage getMessage(int aMessageId) throws POPException {

	try {
		if (!connected) {
			throw new POPException("POPClient not connected");
		}

		out.writeBytes("RETR " + aMessageId + "\r\n");
		String reply = in.readLine();
		if (reply.startsWith("-ERR")) {
			throw new POPException("Message " + aMessageId
				+ " does not exist");
		}

		StringBuffer stringMsg = new StringBuffer();

		while (true) {
			String line = in.readLine();
			stringMsg.append(line + "\r\n");
			if (line.equals(".")) {
				break;
			}
		}
		// DELE is sent only once the text is parsed, as in getAllMessages.
		MailMessage message = parseMessage(stringMsg.toString());
		if (delete) {
			deleteMessage(aMessageId);
		}
		return message;
	}
	catch (java.io.IOException ex) {
		throw new POPException(ex.getMessage());
	}
	catch (Exception ex) {
		throw new POPException(ex.getMessage());
	}
}
/**
 * Get the number of messages on the server
 *
 */
public int getMessageCount() throws POPException {
	try {
		if (!connected) {
			throw new POPException("POPClient not connected");
		}

		// For a reply of "+OK 3 1200", the status token is skipped and the next token gives 3.
		out.writeBytes("STAT" + "\r\n");
		String reply = in.readLine();
		
		java.util.StringTokenizer st = new java.util.StringTokenizer(reply, " ");
		st.nextToken();
		
		return Integer.parseInt(st.nextToken());
	}
	catch (java.io.IOException ex) {		
		throw new POPException(ex.getMessage());
	}
	catch (Exception ex) {
		throw new POPException(ex.getMessage());
	}
}
/**
 * Get message UIDL
 *
 */
public String getMessageUIDL(int messageNumber) throws POPException {	
	try {
		if (!connected) {
			throw new POPException("POPClient not connected");
		}

		out.writeBytes("UIDL " + messageNumber + "\r\n");

		String reply = in.readLine();

		if (reply.startsWith("-ERR")) {
			throw new POPException("Message " + messageNumber + " does not exist");
		}
			
		// For a reply of "+OK 2 abc", the status and message number are skipped and "abc" is
		// returned.
		java.util.StringTokenizer st = new java.util.StringTokenizer(reply, " ");
		st.nextToken();
		st.nextToken();
		String uidl = st.nextToken();

		return uidl;
	}
	catch (java.io.IOException ex) {		
		throw new POPException(ex.getMessage());
	}
	catch (Exception ex) {
		throw new POPException(ex.getMessage());
	}		
}

/**
 * Get the headers and the first lines of a message from server
 *
 * @return 			The server's reply to TOP for the message, up to and including the terminating "." line.
 * @param			nbLines the number of lines of the message to return
 * @param			messageId the message to get the information from
 */
public String getTopOfMessage(int messageId, int nbLines) throws POPException {
	String reply,
		line;	
	
	try {
		if (!connected) {
			throw new POPException("POPClient not connected");
		}

		// The reply holds the headers plus the first nbLines lines of the body.
		out.writeBytes("TOP " + messageId + " " + nbLines + "\r\n");
		reply = in.readLine();
		if (reply.startsWith("-ERR")) {
			throw new POPException("Message " + messageId + " does not exist");
		}

		StringBuffer stringMsg = new StringBuffer();

		while (true) {
			line = in.readLine();
			stringMsg.append(line + "\r\n");
			if (line.equals(".")) {
				break;
			}
		}
		return stringMsg.toString();
	}
	catch (java.io.IOException ex) {
		throw new POPException(ex.getMessage());
	}
	catch (Exception ex) {
		throw new POPException(ex.getMessage());
	}
}
/**
 * Set the POP server host name
 */
public void setMailServer(String server) {
	mailServer = server;
}
/**
 * Set the user name used to log in
 *
 */
public void setUsername(String user) {
	username = user;
}
/**
 * Set the number of milliseconds to wait before a read times out
 *
 */
public void setTimeout(int millis) {
	timeout = millis;
}
/**
 * Set the password used to log in
 */
public void setPassword(String pass) {
	password = pass;
}
/**
 * Set the POP server port
 */
public void setMailPort(int port) {
	mailPort = port;
}
/**
 * Set whether messages should be deleted after reading or not
 *
 */
public void setDelete(boolean deleteAfterRead) {
	delete = deleteAfterRead;
}

public static void main(String[] args) {
	MailMessage [] mm;
	try {
		String userName = null;
		String password = null;
		POPClient pc = new POPClient();
		pc.setMailServer("mail.example");
		pc.setUsername(userName);
		pc.setPassword(password);
		pc.connect();
		mm = pc.getAllMessages();
		System.out.println("Number of Messages: " + mm.length);
		System.out.println(mm[0]);
	}
	catch (Exception e) {
		// The full stack trace is logged only when debug is enabled.
		if (!cat.isDebugEnabled())
			cat.warn("Redirecting exception to log file: " + e);
		else
			cat.warn("Redirecting exception to log file: ", e); 
	}
	System.exit(0);
}

public boolean isConnected() {
	return connected;
}

public String getUsername() {
	return username;
}

public String getPassword() {
	return password;
}

public String getMailServer() {
	return mailServer;
}

public int getMailPort() {
	return mailPort;
}

public int getTimeout() {
	return timeout;
}
/**
 * gets the value of the delete flag
 * @return boolean
 */
public boolean isDelete() {
	return delete;
}

/**
 * Headers are matched by prefix, and each substring offset skips the name plus one space:
 * "Subject: Hi" gives substring(9) = "Hi". A header folded onto the next line is not joined. The
 * first blank line starts the body.
 */
private MailMessage parseMessage(String smsg) {

	MailMessage message = new MailMessage();
	java.util.Vector<String> v = splitLines(smsg);
	String line;

	int i = 0;
	while (i < v.size()) {
		line = v.get(i);
System.out.println("LINE: " + line);
		
		if (line.startsWith("From:")) {
			message.setFrom(getAddress(line.substring(6)));
		}
		else if (line.startsWith("Reply-To:")) {
			message.setReplyTo(line.substring(10));
		}
		else if (line.startsWith("To:")) {
			message.setTo(getAddress(line.substring(4)));
		}
		else if (line.startsWith("Subject:")) {
			message.setSubject(line.substring(9));
		}
		else if (line.startsWith("Date:")) {
			message.setDate(line.substring(6));
		}
		else if (line.startsWith("MIME-Version:")) {
			message.setMimeVersion(line.substring(14));
		}
		else if (line.startsWith("X-Priority:")) {
			// The number before any word, as in "3 (Normal)". A non-numeric X-Priority throws
			// NumberFormatException, which callers turn into POPException.
			message.setPriority(Integer.parseInt(line.substring(12).trim().split(" ")[0]));
		}
		else if (line.startsWith("Content-Type:")) {
			message.setContentType(line.substring(14));
		}
		else if (line.trim().equals("")) {
			// the blank line ends the headers; the rest up to "." is the body
			StringBuffer sb = new StringBuffer();
			
			// This inner loop advances i past the blank line through the body lines, so the outer
			// loop resumes after the "." terminator.
			i++;
			line = v.get(i);
			while (!line.equals(".")) {
				// The server doubles a dot that starts a line; drop the added one.
				sb.append((line.startsWith(".") ? line.substring(1) : line) + "\r\n");
				i++;	
				line = v.get(i);
			}
			message.setBody(sb.toString());
		}
		i++;
	}

	return message;
}

/**
 * Splits on CRLF. Any text after the last CRLF is dropped, but every line collected by the readers
 * ends with CRLF.
 */
private java.util.Vector<String> splitLines(String s) {
	java.util.Vector<String> v = new java.util.Vector<>();
	int r = 0;

	while (s.indexOf("\r\n") > -1) {
		r = s.indexOf("\r\n");
		v.add(s.substring(0, r));
		s = s.substring(r + 2);
	}

	return v;
}

private String getAddress(String email) {
	String result = email;

	int length = email.length();
	int open;
	int close;
	
	if (((open = email.indexOf('<')) != -1) && ((close = email.indexOf('>')) != -1)) {
		result = email.substring(open+1, close);
	}
		
	return fitToLength(result, length, false);
}

/**
 * When pad is true the result always has exactly length characters: shorter input is space-filled
 * and longer input is cut.
 */
private String fitToLength(String in, int length, boolean pad) {
	
	String out = in;
	
	if (pad && (out.length() < length)) {
		char[] padding = new char[length - out.length()];
		for (int i = 0; i < padding.length; i++) {
			padding[i] = ' ';
		}
		out += new String(padding);
	}

	if (out.length() > length) {
		out = out.substring(0, length);
	}

	return out;
}

public int getDefError() {
	return DEF_ERROR_CODE;
}

}
