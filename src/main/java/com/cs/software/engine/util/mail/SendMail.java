/*
 * Sends one mail message through JavaMail, set up from command-line arguments. The constructor
 * does all the work: setCommandLine declares the options and parses argv, then the recipients,
 * subject, SMTP host and sender are read from the parsed options, and Transport.send delivers a
 * fixed text body. A failure after parsing is logged, not thrown, so the caller sees no error.
 */
package com.cs.software.engine.util.mail;

import com.cs.software.engine.util.CommandLine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SendMail.java - 1.0
 * 
 * Send a mail message from the command line
 * 
 * 
 */
public class SendMail
{
	private final static int DEF_ERROR_CODE = -9119;
	private static Logger cat = LoggerFactory.getLogger(SendMail.class.getName());

	private CommandLine cmdLine;
	
	private BufferedReader in;

	public static String SMTP_DEFAULT = "mail.example";
	
	public static void main(String[] argv)
	{
		new SendMail(argv);
	}
	
	public SendMail(String[] argv)
	{
		String to, subject = null;
		String from = null;
		String mailhost = new String(SMTP_DEFAULT);
		String mailer = new String("SendMail");
		boolean debug = false;
        in = new BufferedReader(new InputStreamReader(System.in));
		
		// A nonzero result from parsing ends the process with that value as the exit status,
		// before anything is read or sent.
		int err = setCommandLine(argv);
		
		if (err != 0) {
			System.exit(err);
		}
		
		try {
			
			to = new String("");
			// The loop runs once per count from getParamCount and joins what getParam returns with
			// single spaces; InternetAddress.parse accepts that space-separated list below because
			// strict is false.
			for (int i=0; i<cmdLine.getParamCount("t"); i++) {
				if (i == 0) {
					to = new String(cmdLine.getParam("t"));
				}
				else {
					to += " " + cmdLine.getParam("t");
				}
			}
			System.out.println("To: " + to);
			
			// Without -s, the subject is read from standard input; an unset argument gives "".
			subject = cmdLine.getParam("s");
			if(subject.equals("")) {
				System.out.print("Subject: ");
			    System.out.flush();
			    subject = in.readLine();
			}
			else {
				System.out.println("Subject: " + subject);
			}
			
			// System.getProperties returns the live JVM property set, so putting mail.smtp.host
			// here changes it for the whole process.
			Properties props = System.getProperties();
			mailhost = cmdLine.getParam("M");
			
			if(mailhost != null) {
				props.put("mail.smtp.host", mailhost);
			}
			
			// getDefaultInstance hands back the process-wide default session, which is built from
			// props only on its first call.
			Session session = Session.getDefaultInstance(props, null);
			if(debug) {
				session.setDebug(true);
			}
	
			Message msg = new MimeMessage(session);
			from = cmdLine.getParam("o");
			if (!from.equals("")) {
				msg.setFrom(new InternetAddress(from));
			}
			else {
				// With no -o value, setFrom() with no argument takes the sender from the session's
				// properties.
				msg.setFrom();
			}
			
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			msg.setSubject(subject);
			
			msg.setContent("This is a Test", "text/plain");
			msg.setHeader("X-Mailer", mailer);
			msg.setSentDate(new Date());
			
			Transport.send(msg);
			System.out.println("\nMail was sent successfully.");

		}
		catch (Exception e) {
			if (!cat.isDebugEnabled())
				cat.warn("Redirecting exception to log file: " + e);
			else
				cat.warn("Redirecting exception to log file: ", e); 
		}
	}

	/**
	 * Declares each option, then parses argv. Only -t is declared required, and it has count -1
	 * where the other value options have 1; -M carries a default host. A nonzero return makes the
	 * constructor exit with that code.
	 */
	public int setCommandLine(String[] argv)
	{
		
		cmdLine = new CommandLine("SendMail", "1.0");
		cmdLine.initArg("T", false, 1, null, "Protocol");
		cmdLine.initArg("H", false, 1, null, "Host Name");
		cmdLine.initArg("U", false, 1, null, "User");
		cmdLine.initArg("P", false, 1, null, "Password");
		cmdLine.initArg("M", false, 1, "mail.example", "SMTP Mail Host Name");
		cmdLine.initArg("f", false, 1, null, "");
		cmdLine.initArg("s", false, 1, null, "Subject");
		cmdLine.initArg("o", false, 1, null, "From");
		cmdLine.initArg("c", false, 1, null, "CC");
		cmdLine.initArg("b", false, 1, null, "BCC");
		cmdLine.initArg("L", false, 1, null, "");
		cmdLine.initArg("d", false);
		cmdLine.initArg("t", true, -1, null, "to");

		return(cmdLine.setArgs(argv));
	}

	/**
	 * Reads the reader to end of stream, ending each line with \n, and makes the result the
	 * message's text body; an empty stream gives an empty body.
	 */
	public void collect(BufferedReader in, Message msg)
			throws MessagingException, IOException
	{
		StringBuffer sb = new StringBuffer();
		String line;
		while ((line = in.readLine()) != null)
		{
			sb.append(line);
			sb.append("\n");
		}
		msg.setText(sb.toString());
	}
	//************************************************************************
	//** returns a default error code
	//************************************************************************
	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
