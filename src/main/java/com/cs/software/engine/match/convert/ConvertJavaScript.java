package com.cs.software.engine.match.convert;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class ConvertJavaScript extends com.cs.software.engine.match.convert.ConvertBase
{
  private static final int DEF_ERROR_CODE = -9119;
  private String javaScriptPath = "c:/Java_Dev/calculator.js";
  private String javaScriptFunction = "calculator";
  
  @Override
  public String doFunction(String aValue, String aFunctionValue) throws Exception
  {
    ScriptEngineManager manager = new ScriptEngineManager();
    ScriptEngine engine = manager.getEngineByName("JavaScript");
    // Returns null, not an error code, when the engine is missing or cannot invoke functions.
    if (!(engine instanceof Invocable)) 
    {
      System.out.println("Invoking methods is not supported.");
      return null;
    }
    // aFunctionValue must hold "path::function"; with no "::" the read of jsParams[1] throws
    // ArrayIndexOutOfBoundsException, and a null aFunctionValue throws NullPointerException.
    String[] jsParams = aFunctionValue.split("::");
    javaScriptPath = jsParams[0];
    javaScriptFunction = jsParams[1];
    Invocable inv = (Invocable) engine;
    // Pass the path as a bound variable so it is never parsed as script code
    engine.put("javaScriptPath", javaScriptPath);
    engine.eval("load(javaScriptPath)");
    // The function is called by name in the engine's global scope after the file has loaded.
    Object result = inv.invokeFunction(javaScriptFunction, aValue);
    // A script returning null makes this throw NullPointerException.
    return result.toString();
  }

  @Override
  public int getDefError()
  {
    return DEF_ERROR_CODE;
  }
}
