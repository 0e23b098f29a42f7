package com.cs.software.engine.util;

/** Handles timer and gets the execution time of the methods processing.
   Displays the information based on parameter set.<BR>
*/
public class Timer
  {
    private static final int DEF_ERROR_CODE   = -9119;
    private long startTimeStamp               = 0;
    private long endTimeStamp                 = 0;

    public Timer()
      {
      }

    public long getStartTime()
      {
        return startTimeStamp;
      }
    
    public void setStartTime()
      {
        startTimeStamp = System.currentTimeMillis(); // current time in milli seconds.
      }

    public long getEndTime()
      {
        return endTimeStamp;
      }
    
    public void setEndTime()
      {
        endTimeStamp = System.currentTimeMillis(); // current time in milli seconds.
      }

    /**
     * Gets the time between the set start and end time.
     * 
     * @return Milliseconds from set start time to set end time.
     */
    public long getTotalTime()
      {
        // Uses wall-clock time, so clock changes can skew the result; it is negative if the end
        // time was never set after the start.
        return endTimeStamp - startTimeStamp;
      }

    /*********************************************************************************************
       Get the default error code.
     *********************************************************************************************/
    public int getDefError()
      {
        return DEF_ERROR_CODE;
      }
  }
