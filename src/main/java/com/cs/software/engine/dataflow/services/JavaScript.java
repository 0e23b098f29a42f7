package com.cs.software.engine.dataflow.services;

import com.cs.software.api.MessageIntf;
import com.cs.software.api.ServicesIntf;
import com.cs.software.engine.DataFlowMessage;
import com.cs.software.engine.DataFlowServiceBase;

import java.util.ArrayList;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * This service runs javascript.<br>
 * === Init Messages ===<br>
 * (All message parameters are stored in the INIT Message). No message parameters are required.<br>
 * Optional Parameters:<br>
 * Run Type=Optional parameter for the message.<br>
 * Java Script=Optional message parameter for initializing the javascript to run.<br>
 * Function Name=The name of the function we run. Default: Empty String.<br>
 * Arg_**=Parameters which are passed in based on the suffix number. The number should be integer values and used (if applicable) when calling the function.<br>
 * === Init Params ===<br>
 * Run Type=Defaults to EVAL.<br>
 * EVAL - Evaluates the javascript based on Java Script Code and returns Boolean flag.<br>
 * FUNCTION - Executes a JavaScript Function.<br>
 * Java Script=Javascript to run.<br>
 */
public class JavaScript extends DataFlowServiceBase {
	
	private static final long serialVersionUID = 1L;
	
	/**
	* The script engine which will run the java script.
	*/
	private ScriptEngineManager scriptEngineManager;
	/**
	* Run a string as JavaScript
	*/
	private ScriptEngine scriptEngine;
	
	/**
	 * Evaluate the JavaScript.
	 */
	public static final String RUNTYPE_EVAL = "EVAL";
	
	/**
	 * Load the JavaScript and execute it as a function.
	 * InvocableScriptEngine.
	 */
	public static final String RUNTYPE_FUNCTION = "FUNCTION";

	/**
	* Which run type to use.
	*/
	private static final String PARAM_RUNTYPE = "Run Type";
	
	/**
	* This is the javascript to process.
	*/
	private static final String PARAM_JAVASCRIPT = "Java Script";
	
	/**
	* This is the optional function name to run.
	*/
	private static final String PARAM_FUNCTIONNAME = "Function Name";
	
	/**
	* Function parameters to be passed.
	*/
	private static final String PARAM_ARG = "Arg_";
	
	/**
	 * Which run type.
	 */
	private String runType;

	/**
	 * Local Java Scipt.
	 */
	private String javaScriptLocalCode = "";
	
	/**
	 * The java script to process.
	 */
	private String javaScriptCode;
	
	/**
	 * Name of the function to call.
	 */
	private String functionName;
	
	/**
	 * Set the default java script code defined by the external service which extended this class.
	 * @param aCode
	 */
	protected void setLocalJavaScript(String aCode) {
		this.javaScriptLocalCode = aCode;
	}

	@Override
	public MessageIntf runService() {		
		MessageIntf msg = getMessage();
		boolean passFlag = false;
		try {
			// The engine is built on the first run and reused by later runs on this instance, so
			// functions and globals defined by earlier scripts stay defined. If no JavaScript
			// engine is installed, getEngineByName returns null and the first eval fails into the
			// catch with error code 1.
			if (scriptEngineManager == null) {
				// Initiate the Java Script Engine
				scriptEngineManager = new ScriptEngineManager();
				scriptEngine = scriptEngineManager.getEngineByName("JavaScript");
			};			
			// Run
			this.runType = (String)msg.getParam(PARAM_RUNTYPE);
			// The run type is compared case-sensitively below, so any value other than exactly
			// EVAL, including "eval", takes the FUNCTION path.
			if (this.runType == null || this.runType.isEmpty()) {
				this.runType = RUNTYPE_EVAL;
			};
			// Java Script
			this.javaScriptCode = (String)msg.getParam(PARAM_JAVASCRIPT);
			// A script in the message overrides the local code set by a subclass through
			// setLocalJavaScript.
			if (this.javaScriptCode == null || this.javaScriptCode.isEmpty()) {
				this.javaScriptCode = this.javaScriptLocalCode;
			};
			// Function name
			this.functionName = (String)msg.getParam(PARAM_FUNCTIONNAME);
			if (this.functionName == null || this.functionName.isEmpty()) {
				this.functionName = "";
			};
			Object data = null; 
			// Arg_ parameters are ignored in EVAL mode and processJavaScriptData is not called.
			if (runType.equals(RUNTYPE_EVAL)) {
				data = scriptEngine.eval(javaScriptCode);
				if (data != null) {
					 // This passes only when the script's last value prints as "true", in any
					 // case; a null result or any other value fails with error code 1.
					 passFlag = (Boolean.parseBoolean(data.toString()));
				};
				if (passFlag) {
					 msg.setErrorCode(0);
				} else {
					msg.setErrorMessage("Failed executing Java Script Evaluation: " + this.javaScriptCode);
					msg.setErrorCode(1);
				};
			} else {
				// Execute the Java Script once to load in the function so we can call it.
				scriptEngine.eval(javaScriptCode);				
				// Create the array of arguments.
				List<String> argList = new ArrayList<String>();
				int count = 0;
				boolean args = true;
				// Same Arg_ rule as the command service: numbering starts at 1 and stops at the
				// first missing or empty value. Every argument is passed as a string.
				while (args) {
					count++;
					String arg = (String)msg.getParam(PARAM_ARG + count);
					if (arg == null || arg.isEmpty()) {
						args = false;
					} else {
						argList.add(arg);
					};
				};	
				// Execute the Java Script
				Invocable inv = (Invocable) scriptEngine;				
				// Each list entry arrives as its own JavaScript parameter. Past ten arguments,
				// toArray() fills the varargs array directly with the same effect.
				switch(argList.size()) {
					case 0:  
						data = inv.invokeFunction(functionName);// call the javascript function
						break;
					case 1:  
						data = inv.invokeFunction(functionName, argList.get(0));
						break;
					case 2:  
						data = inv.invokeFunction(functionName, argList.get(0), argList.get(1));
						break;
					case 3:  
						data = inv.invokeFunction(functionName, argList.get(0), argList.get(1), argList.get(2));
						break;
					case 4:  
						data = inv.invokeFunction(functionName, argList.get(0), argList.get(1), argList.get(2), argList.get(3));
						break;
					case 5:  
						data = inv.invokeFunction(functionName, argList.get(0), argList.get(1), argList.get(2), argList.get(3), argList.get(4));
						break;
					case 6:  
						data = inv.invokeFunction(functionName, argList.get(0), argList.get(1), argList.get(2), argList.get(3), argList.get(4), argList.get(5));
						break;
					case 7:  
						data = inv.invokeFunction(functionName, argList.get(0), argList.get(1), argList.get(2), argList.get(3), argList.get(4), argList.get(5), argList.get(6));
						break;
					case 8:  
						data = inv.invokeFunction(functionName, argList.get(0), argList.get(1), argList.get(2), argList.get(3), argList.get(4), argList.get(5), argList.get(6), argList.get(7));
						break;
					case 9:  
						data = inv.invokeFunction(functionName, argList.get(0), argList.get(1), argList.get(2), argList.get(3), argList.get(4), argList.get(5), argList.get(6), argList.get(7), argList.get(8));
						break;
				  case 10:  
						data = inv.invokeFunction(functionName, argList.get(0), argList.get(1), argList.get(2), argList.get(3), argList.get(4), argList.get(5), argList.get(6), argList.get(7), argList.get(8), argList.get(9));
						break;
					default:
						data = inv.invokeFunction(functionName, argList.toArray());
						break;
				}
				// Stores the java script data.
				this.processJavaScriptData(data);
			};
		} catch (Exception e) {
			e.printStackTrace();
			msg.setErrorMessage(e.getMessage());
			msg.setErrorCode(1);			
		}	
		return msg;		
	}
	
	/**
	 * Override in children to pass to DAO for storage.
	 * @param aData
	 */
	public void processJavaScriptData(Object aData) throws Exception {
		System.out.println(aData);
	}

	@Override
	public ServicesIntf cloneService() throws Exception {
		return null;
	}
	
	/**
	 * All three tests share one instance, so the engine persists between them. Test 2 returns 1
	 * because its first argument is "Number"; test 3 returns "Not a Number".
	 */
	public static void main(String[] args) {
		try {
			String script1 = "function hello(name) {print ('Hello, ' + name);}";
			String script2 = "function getValue(a,b) { if (a===\"Number\") return 1; else return b;}";
			JavaScript js = new JavaScript();
			// Test 1
		  DataFlowMessage dfm = new DataFlowMessage();
		  dfm.setParam(PARAM_RUNTYPE, JavaScript.RUNTYPE_FUNCTION);
		  dfm.setParam(PARAM_JAVASCRIPT, script1);
		  dfm.setParam(PARAM_FUNCTIONNAME, "hello");
		  dfm.setParam(JavaScript.PARAM_ARG + "1", "Data Flow Service - Test");
			js.init(null, null, dfm);			
			js.runService();
			// Test 2
		  dfm = new DataFlowMessage();
		  dfm.setParam(PARAM_RUNTYPE, JavaScript.RUNTYPE_FUNCTION);
		  dfm.setParam(PARAM_JAVASCRIPT, script2);
		  dfm.setParam(PARAM_FUNCTIONNAME, "getValue");
		  dfm.setParam(JavaScript.PARAM_ARG + "1", "Number");
		  dfm.setParam(JavaScript.PARAM_ARG + "2", "Not a Number");
			js.init(null, null, dfm);			
			js.runService();
			// Test 3
		  dfm = new DataFlowMessage();
		  dfm.setParam(PARAM_RUNTYPE, JavaScript.RUNTYPE_FUNCTION);
		  dfm.setParam(PARAM_JAVASCRIPT, script2);
		  dfm.setParam(PARAM_FUNCTIONNAME, "getValue");
		  dfm.setParam(JavaScript.PARAM_ARG + "1", "Test");
		  dfm.setParam(JavaScript.PARAM_ARG + "2", "Not a Number");
			js.init(null, null, dfm);			
			js.runService();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);			
		};
		System.exit(0);
	}

}
