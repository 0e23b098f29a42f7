/*
 * Match output that prints the same pricing banner as MatchOutputPricing, then the match and data
 * rows from init, changing neither map.
 */
package com.cs.software.engine.match.output;

public class MatchOutputFileTemplate extends com.cs.software.engine.match.output.MatchOutputBase
{
  private static final long serialVersionUID = -1378120010675134311L;
  private static final int DEF_ERROR_CODE = -9119;
  
  @Override
  public void runMatchOutput()
  {
    System.out.println("Match Output Pricing Class!");
    System.out.println("Match Row: " + matchMap);
    System.out.println("Data Row: " + matchData);
  }
  
  @Override
  public int getDefError()
  {
    return DEF_ERROR_CODE;
  }
}
