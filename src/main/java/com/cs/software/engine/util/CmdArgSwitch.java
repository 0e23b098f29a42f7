package com.cs.software.engine.util;

/** 
  Handles the arguments that set a switch false or true.
  Its like a flag and only true is needed to confirm its set.
*/
public class CmdArgSwitch extends CmdArg
  {
    /**
     * Carries the same value as the other utility classes' error codes.
     */
    private static final int DEF_ERROR_CODE    = -9119;

    /**
     * Always true, so isSwitch() lets CommandLine route this argument to setValueSwitch instead of
     * setValue.
     */
    private boolean          switchFlag = true;
    private boolean          value      = false;
 
    /*********************************************************************************************
     Create a command argument for switch flag values only.
    *********************************************************************************************/
    public CmdArgSwitch(boolean aRequired, String aDesc)
      {
        // A count of 0 is passed because a switch takes no value; its presence alone turns it on.
        super(aRequired, 0, new Boolean(false), aDesc);
      }

    /**
     * Test if this argument is a switch or not.
     *
     * @return switch flag value.
     */
    @Override
    public boolean isSwitch()
      {
        return switchFlag;
      }

    /**
     * Set the switch value.
     *
     * Return if it was set or not.
     * @return int error: 0 = set successfully.
     */
    @Override
    public int setValueSwitch(boolean aBool)
      {
        // Any non-zero return would make CommandLine show usage; this method never fails.
        value = aBool;
        return 0;
      }

    /**
     * Get the switch value as a string.
     *
     * Return the value as a string.
     * @return switch value.
     */
    @Override
    public String getValue()
      {
        if( value )
          {
            return "true";
          }
        else
          {
            return "false";
          }
      }
    
    /**
     * Get the switch value as a boolean.
     *
     * Return the value boolean value.
     * @return switch value.
     */
    @Override
    public boolean getValueSwitch()
      {
        return value;
      }

    /**
     * Print this arguments description.
     * @param  aTag tag for this argument list.
     * @return String of description.
     */
    @Override
    public String printArg(String aTag)
      {
        if( isRequired() )
          {
            return new String("-"+aTag+" {(True/False)} Desc: "+desc);
          }
        else
          {
            return new String("[-"+aTag+" {(True/False)}] Desc: "+desc);
          }
      }

    /*********************************************************************************************
       Get the default error code.
     *********************************************************************************************/
    @Override
    public int getDefError()
      {
        return DEF_ERROR_CODE;
      }
  }
