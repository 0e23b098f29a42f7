/*
 * Drives the JavaScript service through its message parameters in function and eval modes. It also
 * runs the service's main in a separate JVM to check what it prints.
 */
package com.cs.software.engine.dataflow.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cs.software.engine.DataFlowMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class JavaScriptTest {

	/**
	 * Keeps each result instead of printing it.
	 */
	private static class Recorder extends JavaScript {
		private static final long serialVersionUID = 1L;
		/**
		 * Filled by processJavaScriptData in call order; the tests read it through toString.
		 */
		private List<Object> results = new ArrayList<Object>();

		@Override
		public void processJavaScriptData(Object aData) {
			results.add(aData);
		}
	}

	/**
	 * Builds a fresh message for each call, numbers the arguments from Arg_1 upward and names
	 * getValue as the function to call.
	 */
	private DataFlowMessage run(JavaScript aScript, String aRunType, String aCode, String... anArgs) throws Exception {
		DataFlowMessage dfm = new DataFlowMessage();
		dfm.setParam("Run Type", aRunType);
		dfm.setParam("Java Script", aCode);
		dfm.setParam("Function Name", "getValue");
		for (int i = 0; i < anArgs.length; i++) {
			dfm.setParam("Arg_" + (i + 1), anArgs[i]);
		}
		aScript.init(null, null, dfm);
		aScript.runService();
		return dfm;
	}

	/**
	 * main ends with System.exit, so it runs in a JVM of its own.
	 */
	@Test
	public void mainPrintsGreetingAndValues() throws Exception {
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), JavaScript.class.getName()).start();
		String printed = new String(main.getInputStream().readAllBytes());
		assertEquals(0, main.waitFor());
		// Both the exit status 0 and the exact standard output are checked.
		assertEquals("Hello, Data Flow Service - Test\nnull\n1\nNot a Number\n", printed);
	}

	@Test
	public void callsFunctionWithMoreThanTenArgs() throws Exception {
		Recorder js = new Recorder();
		// Eleven arguments are passed, so a returned count of 11 shows that arguments past Arg_10
		// reach the function.
		run(js, JavaScript.RUNTYPE_FUNCTION, "function getValue() { return arguments.length; }",
				"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11");
		assertEquals("[11]", js.results.toString());
	}

	@Test
	public void evalSetsErrorCodeByResult() throws Exception {
		JavaScript js = new JavaScript();
		// A true result leaves error code 0. A false one sets 1 with a message naming the
		// expression, and a script that does not parse also sets 1.
		assertEquals(0, run(js, JavaScript.RUNTYPE_EVAL, "1 < 2").getErrorCode());
		DataFlowMessage failed = run(js, JavaScript.RUNTYPE_EVAL, "1 > 2");
		assertEquals(1, failed.getErrorCode());
		assertEquals("Failed executing Java Script Evaluation: 1 > 2", failed.getErrorMessage());
		assertEquals(1, run(js, JavaScript.RUNTYPE_EVAL, "no such thing(").getErrorCode());
	}
}
