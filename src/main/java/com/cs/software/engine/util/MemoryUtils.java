package com.cs.software.engine.util;

import java.util.Properties;
import java.util.Set;

/**
 * Static methods to obtain information regarding the JVM and system.
 */
public class MemoryUtils
  {
    private static final int DEF_ERROR_CODE = -9119;
    
    /**
     * Fraction of the current heap, from 0 to 1, above which isThreshold reports true.
     */
    private static double threshold = .75;

    private static Runtime runTime = Runtime.getRuntime();
      
    /*********************************************************************************************
     Private constructor
    *********************************************************************************************/
    private MemoryUtils(){}
    
    /*********************************************************************************************
    Get system information from JVM
    *********************************************************************************************/
    public void getSystemInfo() {
      // Prints only property names, not their values.
      Properties prop = System.getProperties();
      Set<Object> keys = prop.keySet();
      
      for( Object obj : keys )
      {
        System.out.println("System: " + obj.toString());
      }
    }
    
    /*********************************************************************************************
    Gets the total amount of memory available to the JVM
    *********************************************************************************************/
    public static long getTotalMemory() {
        return runTime.totalMemory();
    }

    /*********************************************************************************************
     Gets used memory from the total amount memory
    *********************************************************************************************/
    public static long getUsedMemory() {
        // Measured against the heap the JVM has currently reserved, not the maximum it may grow
        // to.
        return runTime.totalMemory() - runTime.freeMemory();
    }

    /*********************************************************************************************
     Gets the amount of memory that is not used
    *********************************************************************************************/
    public static long getAvailableMemory() {
        return runTime.freeMemory();
    }

    /*********************************************************************************************
     Set the minimum MemoryUtils threshold
    *********************************************************************************************/
    public static synchronized void setThreshold(int aThreshold) {
        // Only 1 to 99 is accepted; anything else is silently ignored, so setThreshold(80) gives
        // 0.80.
        if (aThreshold > 0 && aThreshold< 100) {
            threshold = aThreshold * .01;
        }
    }

    /*********************************************************************************************
     Gets the minimum threshold limit
    *********************************************************************************************/
    public static synchronized int getThreshold() {
        // Rounded, as 29 * .01 * 100 is a little under 29 in double arithmetic.
        return (int) Math.round(threshold * 100);
    }

    /*********************************************************************************************
    Compare percentage of used memory with threshold
    *********************************************************************************************/
    public static synchronized boolean isThreshold() {
        long tm = runTime.totalMemory();
        long fm = runTime.freeMemory();
        // Ratio of used to total heap; with a total of 100 MB and 20 MB free, um is 0.8.
        double um = (double) (tm - fm) / tm;

        if (um > threshold) {
            return true;
        } else {
            return false;
        }
    }

    /*********************************************************************************************
    Explicit call to the Garbage collector
    *********************************************************************************************/
    public static synchronized void setMemoryStatsWithGC() {
        runTime.gc();
    }

    /*********************************************************************************************
       Executes given command in another process 
    *********************************************************************************************/
    public static synchronized Process startProcess(String aCmd) throws Exception {
        // exec splits the command on whitespace, so quoted arguments are not kept together.
        return runTime.exec(aCmd);
    }
    
    /*********************************************************************************************
       Get the default error code.
     *********************************************************************************************/
    public int getDefError()
    {
      return DEF_ERROR_CODE;
    }
}
