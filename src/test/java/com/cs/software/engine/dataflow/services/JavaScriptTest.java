package com.cs.software.engine.dataflow.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cs.software.engine.DataFlowMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class JavaScriptTest {

	/**
	 * Keeps each result instead of printing it.
	 */
	private static class Recorder extends JavaScript {
		private static final long serialVersionUID = 1L;
		private List<Object> results = new ArrayList<Object>();

		@Override
		public void processJavaScriptData(Object aData) {
			results.add(aData);
		}
	}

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

	@Test
	public void callsFunctionWithArgs() throws Exception {
		String script = "function getValue(a,b) { if (a===\"Number\") return 1; else return b;}";
		Recorder js = new Recorder();
		run(js, JavaScript.RUNTYPE_FUNCTION, script, "Number", "Not a Number");
		run(js, JavaScript.RUNTYPE_FUNCTION, script, "Test", "Not a Number");
		run(js, JavaScript.RUNTYPE_FUNCTION, "function getValue() { return arguments.length; }",
				"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11");
		assertEquals("[1, Not a Number, 11]", js.results.toString());
	}

	@Test
	public void evalSetsErrorCodeByResult() throws Exception {
		JavaScript js = new JavaScript();
		assertEquals(0, run(js, JavaScript.RUNTYPE_EVAL, "1 < 2").getErrorCode());
		DataFlowMessage failed = run(js, JavaScript.RUNTYPE_EVAL, "1 > 2");
		assertEquals(1, failed.getErrorCode());
		assertEquals("Failed executing Java Script Evaluation: 1 > 2", failed.getErrorMessage());
		assertEquals(1, run(js, JavaScript.RUNTYPE_EVAL, "no such thing(").getErrorCode());
	}
}
