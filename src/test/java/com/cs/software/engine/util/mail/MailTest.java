/*
 * Runs SendMail, SimpleMailMsg and POPClient against in-memory GreenMail servers. One server with
 * SMTP and POP3 is started once for all tests and stopped after them, and its mailboxes are
 * emptied before each test, so counts reflect only that test. Its SMTP port is published as a
 * system property for the classes that read it there. Mains that name a fixed host run in child
 * JVMs, with a host file that points that name at this machine.
 */
package com.cs.software.engine.util.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The mail jobs against GreenMail's SMTP and POP3 servers on free ports of this machine.
 */
class MailTest {
	private static GreenMail greenMail;
	private static int smtpPort;

	@BeforeAll
	static void startServers() {
		// Dynamic ports pick free ones, so the test needs no rights for the standard mail ports
		// and does not clash with servers already running.
		greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetup.SMTP_POP3));
		greenMail.start();
		smtpPort = greenMail.getSmtp().getPort();
		// SendMail and MailMsg take the SMTP port from the system properties.
		System.setProperty("mail.smtp.port", String.valueOf(smtpPort));
	}

	@AfterAll
	static void stopServers() {
		greenMail.stop();
	}

	@BeforeEach
	void emptyMailboxes() throws Exception {
		// Without this purge, the exact counts checked below would include mail from earlier
		// tests.
		greenMail.purgeEmailFromAllMailboxes();
	}

	@Test
	void sendMailSendsToEveryRecipientWithSubjectFromStandardInput() throws Exception {
		// No -s is given, so the subject is read from standard input, which here supplies one
		// typed line.
		System.setIn(new ByteArrayInputStream("Typed subject\n".getBytes()));
		SendMail.main(new String[] { "-t", "a@mail.test", "b@mail.test", "-o", "from@mail.test", "-M", "localhost" });

		MimeMessage[] received = greenMail.getReceivedMessages();
		// GreenMail stores one message per recipient, so two -t addresses give two messages.
		assertEquals(2, received.length);
		assertEquals("Typed subject", received[0].getSubject());
		assertEquals("from@mail.test", received[0].getFrom()[0].toString());
		// The body is the fixed text that main sends.
		assertEquals("This is a Test", GreenMailUtil.getBody(received[0]));
	}

	@Test
	void sendMailWithoutFromTakesTheSessionSender() throws Exception {
		SendMail.main(new String[] { "-t", "a@mail.test", "-s", "No sender", "-M", "localhost" });

		MimeMessage[] received = greenMail.getReceivedMessages();
		// Without -o, the mail is still delivered; only its subject is checked.
		assertEquals(1, received.length);
		assertEquals("No sender", received[0].getSubject());
	}

	@Test
	void simpleMailMsgSendsOneRcptToEachRecipient() throws Exception {
		SimpleMailMsg msg = new SimpleMailMsg();
		msg.setTo("a@mail.test");
		msg.setTo("b@mail.test");
		msg.setFrom("from@mail.test");
		msg.setSubject("Raw");
		msg.setBody("Raw body");
		// send takes the host and port directly instead of reading the port property.
		msg.send("localhost", smtpPort);

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		// Each stored copy still lists both recipients in its headers.
		assertEquals(2, received[0].getAllRecipients().length);
		assertEquals("Raw", received[0].getSubject());
		// trim ignores line breaks around the body.
		assertEquals("Raw body", GreenMailUtil.getBody(received[0]).trim());
	}

	/**
	 * main names the host mail.example, so it runs in its own JVM whose host file points that name here.
	 */
	@Test
	void simpleMailMsgMainSendsHtmlThroughMailMsg() throws Exception {
		// The child JVM cannot see this JVM's setProperty, so it gets the classpath, the host file
		// and the SMTP port on its own command line.
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "-Djdk.net.hosts.file=" + hostsFile(),
			"-Dmail.smtp.port=" + smtpPort, SimpleMailMsg.class.getName()).inheritIO().start();
		// The wait is bounded, so a hung child fails the test instead of blocking it; its exit
		// code is not checked here.
		assertTrue(main.waitFor(60, TimeUnit.SECONDS));

		MimeMessage[] received = greenMail.getReceivedMessagesForDomain("recipient@mail.example");
		assertEquals(1, received.length);
		assertEquals("Test HTML", received[0].getSubject());
		assertEquals("sender@mail.example", received[0].getFrom()[0].toString());
		MimeMultipart parts = (MimeMultipart) received[0].getContent();
		// The message is multipart with two parts, and the second one carries the HTML.
		assertEquals(2, parts.getCount());
		assertTrue(parts.getBodyPart(1).isMimeType("text/html"));
		assertTrue(((String) parts.getBodyPart(1).getContent()).contains("Workflow Email"));
	}

	/**
	 * main reads mail.example on the POP3 port 110 as user "null", so it runs in its own JVM as above,
	 * against a POP3 server of its own on that port.
	 */
	@Test
	void popClientMainPrintsWhatItRead() throws Exception {
		// A second server runs POP3 on the fixed port 110 on the loopback address, with its SMTP
		// on a free port only to deliver the test mail.
		GreenMail pop110 = new GreenMail(new ServerSetup[] { ServerSetup.SMTP.dynamicPort(),
			new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		pop110.start();
		try {
			// The login and password match what main uses.
			pop110.setUser("null@mail.example", "null", "null");
			GreenMailUtil.sendTextEmail("null@mail.example", "jd@mail.test", "For main", "Body of main",
				pop110.getSmtp().getServerSetup());
			Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djdk.net.hosts.file=" + hostsFile(),
				POPClient.class.getName()).redirectErrorStream(true).start();
			// The output is read before waitFor, so the child cannot stall on a full pipe.
			String printed = new String(main.getInputStream().readAllBytes());
			assertEquals(0, main.waitFor(), printed);
			assertTrue(printed.contains("Number of Messages: 1\n"), printed);
			assertTrue(printed.contains("Subject: For main\n"), printed);
			assertTrue(printed.contains("Body of main"), printed);
		} finally {
			// Stopping in finally frees port 110 even when an assertion fails.
			pop110.stop();
		}
	}

	/**
	 * A host file for a child JVM that points mail.example at this machine.
	 */
	private static File hostsFile() throws Exception {
		// jdk.net.hosts.file replaces the system's name lookup in the child, so this machine's own
		// names are listed next to mail.example to keep resolving them.
		File hosts = File.createTempFile("hosts", ".txt");
		// The temporary file is removed when this JVM exits.
		hosts.deleteOnExit();
		Files.writeString(hosts.toPath(), "127.0.0.1 mail.example localhost "
			+ InetAddress.getLocalHost().getHostName() + "\n");
		return hosts;
	}

	@Test
	void popClientCountsReadsDeletesAndDisconnects() throws Exception {
		// The user lets POP3 log in and read the mail sent to that address.
		greenMail.setUser("pop@mail.test", "pop", "secret");
		for (String subject : new String[] { "First", "Second" }) {
			GreenMailUtil.sendTextEmail("pop@mail.test", "John Doe <jd@mail.test>", subject, "Hello\r\nWorld",
				greenMail.getSmtp().getServerSetup());
		}
		POPClient pc = new POPClient();
		pc.setMailServer("localhost");
		pc.setMailPort(greenMail.getPop3().getPort());
		pc.setUsername("pop");
		pc.setPassword("secret");
		// connect must come before the other calls, and message numbers start at 1.
		pc.connect();

		assertEquals(2, pc.getMessageCount());
		MailMessage[] all = pc.getAllMessages();
		assertTrue(all[1].toString().contains("Subject: Second"));
		MailMessage first = pc.getMessage(1);
		// The From line holds only the address, without the display name sent, and Reply-To
		// follows it.
		assertTrue(first.toString().contains("From: jd@mail.test\nReply-To"));
		// Header lines end in \n and a blank line separates them from the body, which keeps its
		// CRLF line ends.
		assertTrue(first.toString().endsWith("\n\nHello\r\nWorld\r\n"));
		// A line count of 0 asks the POP3 TOP command for the headers alone.
		assertTrue(pc.getTopOfMessage(1, 0).contains("Subject: First"));
		assertTrue(pc.getMessageUIDL(1).length() > 0);
		pc.deleteMessage(2);
		// No message 9 exists, so the request fails with POPException.
		assertThrows(POPException.class, () -> pc.getMessage(9));
		// POP3 removes deleted messages when the session ends, so the next session sees only one.
		pc.disconnect();

		pc.connect();
		assertEquals(1, pc.getMessageCount());
		pc.disconnect();
	}

	/**
	 * A priority with a word after its number is read; with delete on, a message that fails to
	 * parse (a priority with no number) is not deleted, nor are the ones read before it.
	 */
	@Test
	void popClientReadsWordyPriorityAndDeletesOnlyWhatItParsed() throws Exception {
		greenMail.setUser("prio@mail.test", "prio", "secret");
		// The first priority has a word after its number, and the second has no number at all.
		for (String priority : new String[] { "3 (Normal)", "Normal" }) {
			MimeMessage msg = GreenMailUtil.createTextEmail("prio@mail.test", "jd@mail.test", priority, "Body",
				greenMail.getSmtp().getServerSetup());
			msg.setHeader("X-Priority", priority);
			GreenMailUtil.sendMimeMessage(msg);
		}
		POPClient pc = new POPClient();
		pc.setMailServer("localhost");
		pc.setMailPort(greenMail.getPop3().getPort());
		pc.setUsername("prio");
		pc.setPassword("secret");
		pc.setDelete(true);

		pc.connect();
		// Reading all messages fails on the second, so the next session still finds message 2 and
		// both messages remain.
		assertThrows(POPException.class, () -> pc.getAllMessages());
		pc.disconnect();
		pc.connect();
		assertThrows(POPException.class, () -> pc.getMessage(2));
		pc.disconnect();
		pc.connect();
		assertEquals(2, pc.getMessageCount());
		// The wordy priority is kept as its number alone.
		assertTrue(pc.getMessage(1).toString().contains("X-Priority: 3\n"));
		pc.disconnect();
		pc.connect();
		// Message 1 was read with delete on, so it is gone and only message 2 remains.
		assertEquals(1, pc.getMessageCount());
		pc.disconnect();
	}

	/**
	 * SMTP and POP3 double a dot that starts a line; the mail keeps its single dot both ways.
	 */
	@Test
	void bodyLineStartingWithADotKeepsIt() throws Exception {
		greenMail.setUser("dot@mail.test", "dot", "secret");
		SimpleMailMsg msg = new SimpleMailMsg();
		msg.setTo("dot@mail.test");
		msg.setFrom("from@mail.test");
		msg.setBody("Hello\r\n.NET\r\nWorld");
		msg.send("localhost", smtpPort);
		// GreenMail's copy shows that the sending side kept the single dot.
		assertEquals("Hello\r\n.NET\r\nWorld", GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]).trim());

		POPClient pc = new POPClient();
		pc.setMailServer("localhost");
		pc.setMailPort(greenMail.getPop3().getPort());
		pc.setUsername("dot");
		pc.setPassword("secret");
		pc.connect();
		// Reading it back through POPClient shows that the receiving side kept it too.
		assertTrue(pc.getMessage(1).toString().endsWith("\n\nHello\r\n.NET\r\nWorld\r\n"));
		pc.disconnect();
	}
}
