package com.cs.software.engine.util.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Multipart sibling of SimpleMailMsg: sends a message with a plain body and further body sections
 * through JavaMail to the SMTP host given to init. Other JavaMail settings, such as mail.smtp.port,
 * come from the system properties.
 */
public class MailMsg
{
	private static final int DEF_ERROR_CODE = -9119;
	private static final String SPACE = " ";

	private StringBuffer       to       = null;
	private int                toCount  = 0;
	private String             bodyStr;
	private List<String[]>     sections = new ArrayList<String[]>();
	private String             subject;
	private String             from;
	private String             mailHost;

	public MailMsg() {
		bodyStr  = SPACE;
		mailHost = SimpleMailMsg.SMTP_DEFAULT;
		// Subject and body start as one space, which setSubject and setBody also put in place of
		// null.
		subject  = SPACE;
	}

	public void init(String aMailHost) {
		// A null host falls back to SimpleMailMsg.SMTP_DEFAULT.
		mailHost = (aMailHost == null) ? SimpleMailMsg.SMTP_DEFAULT : aMailHost;
	}

	/**
	 * Starts a new message: clears the recipients and the added body sections.
	 */
	public void initMsg() {
		// From, subject and body are kept and go out with the next message unless set again.
		to = null;
		toCount = 0;
		sections.clear();
	}

	/**
	 * Each call adds one recipient.
	 */
	public void setTo(String aTo) {
		// to stays null until the first call, so send needs at least one setTo before it.
		if (toCount == 0) {
			to = new StringBuffer(aTo);
		} else {
			// InternetAddress.parse in send splits this comma list back into addresses.
			to.append("," + aTo);
		}
		toCount++;
	}

	public void setFrom(String aFrom) {
		from = aFrom;
	}

	public void setSubject(String aSubject) {
		subject = (aSubject == null) ? SPACE : aSubject;
	}

	/**
	 * The plain-text first part of the message.
	 */
	public void setBody(String aMsgBody) {
		bodyStr = (aMsgBody == null) ? SPACE : aMsgBody;
	}

	/**
	 * Adds a part after the body, such as an HTML version of it.
	 */
	public void addBodySection(String aBody, String aContentType) {
		sections.add(new String[] { aBody, aContentType });
	}

	public void send() throws Exception {
		// System properties are only defaults here, so setting the host does not change them.
		Properties props = new Properties(System.getProperties());
		props.put("mail.smtp.host", mailHost);
		Session session = Session.getInstance(props, null);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		// Not strict, so addresses are read loosely.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.toString(), false));
		msg.setSubject(subject);
		msg.setSentDate(new Date());

		// The body and its sections are versions of one content, so a reader shows the last it can.
		MimeMultipart multipart = new MimeMultipart("alternative");
		MimeBodyPart text = new MimeBodyPart();
		text.setText(bodyStr, "utf-8");
		multipart.addBodyPart(text);
		for (String[] section : sections) {
			MimeBodyPart part = new MimeBodyPart();
			// The content type is given whole, e.g. "text/html; charset=utf-8".
			part.setContent(section[0], section[1]);
			multipart.addBodyPart(part);
		}
		msg.setContent(multipart);

		Transport.send(msg);
	}

	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
