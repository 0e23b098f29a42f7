/*
 * Match output that only prints a data-flow banner with the match row and data row stored by init;
 * it changes neither map.
 */
package com.cs.software.engine.match.output;

public class MatchOutputDataFlow extends com.cs.software.engine.match.output.MatchOutputBase
{
  private static final long serialVersionUID = -1378120010675134311L;
  private static final int DEF_ERROR_CODE = -9119;
  
  @Override
  public void runMatchOutput()
  {
    System.out.println("Match Output Data Flow Class!");
    System.out.println("Match Row: " + matchMap);
    System.out.println("Data Row: " + matchData);
  }
  
  @Override
  public int getDefError()
  {
    return DEF_ERROR_CODE;
  }
}
