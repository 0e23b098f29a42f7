/*
 * Runs the Command service on real shell commands and checks two things: the error code it leaves
 * on the message, and the log file it writes under the working directory.
 */
package com.cs.software.engine.dataflow.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cs.software.engine.DataFlowMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class CommandTest {

	@Test
	public void writesCommandOutputToLog() throws Exception {
		DataFlowMessage dfm = new DataFlowMessage();
		dfm.setParam("CommandName", "i4test");
		dfm.setParam("Command", "echo");
		dfm.setParam("Arg_1", "hello");
		dfm.setParam("Arg_2", "world");
		Command cmd = new Command();
		cmd.init(null, cmd, dfm);
		cmd.runService();
		assertEquals(0, dfm.getErrorCode());
		// The log is found by its name, cmd_ plus the CommandName, in the working directory, and
		// exactly one is expected.
		File[] logs = new File(System.getProperty("user.dir")).listFiles((d, n) -> n.startsWith("cmd_i4test_") && n.endsWith(".log"));
		assertEquals(1, logs.length);
		try {
			assertEquals("hello world", Files.readString(logs[0].toPath()).trim());
		} finally {
			// Deleted even when the check fails, so a later run still finds only one log.
			logs[0].delete();
		}
	}

	@Test
	public void failingCommandSetsErrorCode() throws Exception {
		DataFlowMessage dfm = new DataFlowMessage();
		dfm.setParam("CommandName", "i4fail");
		dfm.setParam("Command", "false");
		Command cmd = new Command();
		cmd.init(null, cmd, dfm);
		cmd.runService();
		assertEquals(1, dfm.getErrorCode());
	}
}
