package com.cs.software.engine.match.convert;

import com.cs.software.api.MatchETLIntf;

/**
 * Base of the ETL converters; by itself it hands the input value on unchanged.
 */
public class ConvertBase implements MatchETLIntf
{
  private static final int DEF_ERROR_CODE = -9119;

  public String doFunction(String aValue, String aFunctionValue) throws Exception
  {
    // Subclasses override this; aFunctionValue has no effect here.
    return aValue;
  }

  public void shutdown()
  {

  }

  public int getDefError()
  {
    return DEF_ERROR_CODE;
  }
}
