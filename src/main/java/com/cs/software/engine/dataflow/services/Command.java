/*
 * Runs an external program named by the message's Command parameter, with numbered arguments, and
 * captures its console output in memory. After the program ends, the output is written to a
 * timestamped log file in the working directory. Error code 0 means success; any exception sets
 * code 1 and its message.
 */
package com.cs.software.engine.dataflow.services;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.DataFlowServiceBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;

public class Command extends DataFlowServiceBase {
	
	private static final long serialVersionUID = 1L;
	
	/**
	* The name of the command.
	*/
	private static final String PARAM_COMMAND_NAME = "CommandName";
	
	/**
	* The command to execute.
	*/
	private static final String PARAM_COMMAND = "Command";
	
	/**
	* A argument for the command.
	*/
	private static final String PARAM_ARG = "Arg_";

	@Override
	public MessageIntf runService() {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// With a single stream, both stdout and stderr go into the same buffer.
		PumpStreamHandler streamHandler = new PumpStreamHandler(outputStream);
		MessageIntf msg = getMessage();
		try {
			String command = (String)msg.getParam(PARAM_COMMAND);
			CommandLine cl = new CommandLine(command);
			int count = 0;
			boolean args = true;
			// Reads Arg_1, Arg_2, … and stops at the first missing or empty one, so with Arg_1 and
			// Arg_3 set only Arg_1 is passed.
			while (args) {
				count++;
				String arg = (String)msg.getParam(PARAM_ARG + count);
				if (arg == null || arg.isEmpty()) {
					args = false;
				} else {
				  cl.addArgument(arg);	
				};
			};
			String commandName = (String)msg.getParam(PARAM_COMMAND_NAME);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			// A null CommandName still yields a name, as "cmd_null_…log".
			String outputFileName = "cmd_" + commandName + "_" + dateFormat.format(new Date()) + ".log";
			DefaultExecutor de = new DefaultExecutor();
			de.setStreamHandler(streamHandler);
			// By default a non-zero exit code throws here, so no log file is written and code 1 is
			// set.
			de.execute(cl);
			String outputPath = System.getProperty("user.dir") + File.separator + outputFileName;
			PrintWriter out = new PrintWriter(outputPath);
			out.print(outputStream.toString());
			out.flush();
			out.close();	
			msg.setErrorCode(0);			
		} catch (Exception e) {
			e.printStackTrace();
			msg.setErrorMessage(e.getMessage());
			msg.setErrorCode(1);			
		}
		return msg;		
	}

	@Override
	public ServicesIntf cloneService() throws Exception {
		return null;
	}
	

}
