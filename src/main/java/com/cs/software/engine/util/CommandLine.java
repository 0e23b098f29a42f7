package com.cs.software.engine.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 
  This handles all command line arguments. All arguments are tagged with a value after them.
  This keeps track of the number of arguments expected and what the tags indicate and the
  possible number of values.
*/
public class CommandLine
  {
    private static final int     DEF_ERROR_CODE = -9119;

    private List<String>         values; // list of untagged values set by cmdline
    private Map<String,CmdArgIntf> tags; // list of tags
    private String               appName; // Application name
    private String               version; // Application Version String
    /**
     * Only required tags raise this, once for the first occurrence of each tag.
     */
    private int                  count = 0; // number of required tags set.
    private int                  reqCount = 0; // number of required tags.

    /*************************************************************************************************
      Create this command line parser

      @param  anAppName     name of this application.
      @param  aVersion      version of this application.
    *************************************************************************************************/
    public CommandLine(String anAppName, String aVersion)
      {
        tags = new HashMap<String,CmdArgIntf>();
        appName = anAppName;
        version = aVersion;
        // The constructor prints the name and version every time an instance is created.
        showVersion();
      }
    
    /*************************************************************************************************
      Add a tag handler into the map structure for the arguments.

      @param  aTag           Tag for the argument from the command line.
      @param  aRequired      Set flag if this is a required flag or not.
      @param  aCount         Number of occurrences allowed for the tag.
                             Set to -1 for an unlimited number of entries.
      @param  aDefaultValue  Default value if not set.
      @param  aDescription   Description of argument for help display.
      @return void
    *************************************************************************************************/
    public void initArg(String aTag,
            boolean aRequired, 
            int aCount, 
            Object aDefaultValue, 
            String aDescription)
      {
        CmdArgIntf obj;
        // Only a count of exactly 1 gets a single-value CmdArg; 0, -1 and higher counts all use
        // CmdArgMulti.
        if( aCount == 1 )
          {
            obj = new CmdArg(aRequired, aCount, aDefaultValue, aDescription);
          }
        else
          {
            obj = new CmdArgMulti(aRequired, aCount, aDefaultValue, aDescription);
          } 
        // A repeated tag replaces the earlier handler, but reqCount has already counted it, so
        // registering the same required tag twice means the required count can never be met.
        tags.put(aTag, obj);
        if( aRequired ) { reqCount++; }
      }
    
    /*********************************************************************************************
      Initialize an switch argument object where no Object value is set, just a flag with an
      off or on value.
     *********************************************************************************************/
    public void initArg(String aTag,
            boolean aRequired)
      {
        tags.put(aTag, new CmdArgSwitch(aRequired, "Switch Argument"));
        if( aRequired ) { reqCount++; }
      }
    
	/*************************************************************************************************
	  This initializes a switch argument. This toggles a value from false to true if it exists.
	  Most times you wont use the aRequired flag but this keeps it consistent for its other parameters.
	  
	  @param aTag
	  @param aRequired
	  @param aDesc
	 *************************************************************************************************/
	public void initArg(String aTag,
			                boolean aRequired,
			                String  aDesc )
	  {
	    tags.put(aTag, new CmdArgSwitch(aRequired, aDesc));
      if( aRequired ) { reqCount++; }
	  }

	
    /*************************************************************************************************
      Set all values for the initialized arguments from the command line.
      When errors occur, then the error code is returned.

      @param   args[] array of command line arguments.
      @return int error: 0 = all arguments set successfully.
                         1 = all arguments parsed correctly but NOT all required values are set.
    *************************************************************************************************/
    public int setArgsOld(String args[])
      {
        CmdArgIntf ca = null;
        int err = 0;
        for(int i=0; i<args.length; i++)
          {
            int x = 0;
            String tmp = args[i];
            /* Move to the start of the tag in the token.
             * Do this incase every arguement was passed in as one token
             * in the array element
             */
            for(; tmp.charAt(x) == ' '; x++);
            ca = null; // re-init value.
            // Unlike setArgs, ? and @ are recognised at any position here, not only as the first
            // argument.
            if(tmp.charAt(x) == '?' ) { return showUsage(); }
            if(tmp.charAt(x) == '@' ) { return showVersion(); } 
            if(tmp.charAt(x) == '-' ) 
              {
                x++;
                // The cast to CmdArg fails with a ClassCastException for any handler that is not a
                // CmdArg.
                ca = (CmdArg) tags.get(tmp.substring(x));
                if(ca == null ) { return showUsage(); }
                /* Count the required arguments that were given. */
                if( ca.isRequired() && ca.getCount() == 0 && !ca.getValueSwitch() )
                {
                  count++;
                }
                // A tag that takes a value skips over the value token, so args[i] below is the
                // value for the tag; such a tag given as the last argument shows usage.
                if( !ca.isSwitch() && ++i >= args.length ) { return showUsage(); }
              } // end flag arg set
            else
              { // Set any other leftover arguments
                if(values == null )
                  {
                    values = new ArrayList<String>();
                  }
                values.add(tmp);
              }
            if(ca != null)
              {
	            if( ca.isSwitch() )
	              {
                    err = ca.setValueSwitch(true);
	              }
                else
                  {
                    err = ca.setValue(args[i]);
                  }
              } // end setting up value for argument
            if( err != 0 ) { return showUsage(); }
          } // end looping through arguments
        /* Since count was incremented only by the required field
         * then just check those values are set.
         */
        if(count != reqCount) { return showUsage(); }
        return 0;
    }
    /**
     * Same as setArgs(args, false): it stops at the first error and prints usage without the extra
     * error lines.
     */
    public int setArgs(String args[])
    {
    	return setArgs(args, false);
    }
    
    /*************************************************************************************************
      Set all values for the initialized arguments from the command line.
      When errors occur, then the error code is returned.

      @param   args[] array of command line arguments.
      @return int error: 0 = all arguments set successfully.
                         1 = all arguments parsed correctly but NOT all required values are set.
    *************************************************************************************************/
    public int setArgs(String args[], boolean showError)
    {
      CmdArgIntf ca = null;
      int err = 0;

      // This check is too late to help: the loop below dereferences args without any null test.
      if (args != null)
      {
         for (int i=0; i < args.length ; i++)
            System.out.print("["+i+"]["+args[i]+"]");
         System.out.print("\n");
      }
      // ca carries over between tokens, so "-tag v1 v2" feeds both values to a multi-value tag
      // until the next tag or a single-value tag's first value.
      for(int i=0; i<args.length; i++)
      {
        if( args[i] == null ) {
        	return showUsage();
        }
        String tmp = args[i].trim();
        if( tmp.equals("") )
        {
        	if( showError ) {
        		System.err.println("Argument is null string "+i);
        	}
        	return showUsage();
        }
        // ? and @ are honoured only as the first argument; later, they are treated as plain
        // values.
        if( i == 0 )
        { /* Check if the first argument is a special character command. */
          if( tmp.charAt(0) == '?' ) { return showUsage(); }
          if( tmp.charAt(0) == '@' ) { return showVersion(); }
        }
        if(tmp.charAt(0) == '-' )
        { //-- field with a value tag
          // A token of just "-" looks up the empty tag "" used for untagged values.
          ca = (CmdArg) tags.get(tmp.substring(1));
          if(ca == null )
          {
          	if( showError ) {
          	  System.err.println("Argument is invalid '"+tmp+"'");
          	  System.err.println(" Valid tags are "+tags);
          	}
            return showUsage();
          }
          // A required tag counts once, however often it is given.
          if( ca.isRequired() && ca.getCount() == 0 && !ca.getValueSwitch() )
          {
            count++;
          }
          if(ca.isSwitch())
          {
            err = ca.setValueSwitch(true);
            // Clearing ca makes a following value token an error instead of giving it to the
            // switch.
            ca  = null;
          }
        }
        else
        {
          // A value is accepted only right after a tag that can take one; leading untagged values
          // are rejected.
          if(ca == null)
          {
          	System.err.println("Expected an argument, not a value "+i+" '"+tmp+"'");
          	return showUsage();
          }
          // A value to the preceding tag.
          err = ca.setValue(tmp);
          // This local count shadows the field, which still tracks required tags.
          int count = ca.getMaxCount();
          if( count == 1 ) {
        	ca = null; // Just set a single value to it and no more.
          }
        } // end setting up value for argument
        if( err != 0 )
        {
          System.err.println("Error processing argument "+i+" '"+tmp+"'");
          return showUsage();
        }
      }
      // A missing required tag ends here with usage and a return of 1.
      if(count != reqCount) { 
    	System.err.println("Argument count "+count+" not equal required count "+reqCount);
        return showUsage();
      }
      return 0;
    }
    
    /*************************************************************************************************
    Get a value of the wildcard ('') argument by its number.

    @param  anArgNumber     The value number of a wildcard ('') argument.
    @return Returns the value, or an empty string if not set.
    *************************************************************************************************/
    public String getParam(int anArgNumber)
    {
      // Untagged values live under the empty-string tag.
      CmdArgIntf ca = tags.get("");
      if(ca == null ) { return ""; }
      return ca.getValue(anArgNumber);
    }

    /*************************************************************************************************
    Get the next value of a command line tag.

    @param  aTag            Tag for the argument from the command line.
    @return Returns the value, or an empty string if the tag is unknown.
    *************************************************************************************************/
    public String getParam(String aTag)
      {
        CmdArgIntf ca = tags.get(aTag);
        if(ca == null ) { return ""; }
        // Calls on a CmdArgMulti step through its values in order, returning the next one on each
        // call.
        return ca.getValue();
      }

    /*************************************************************************************************
    Get number of occurrences of a command line tag.

    @param  aTag            Tag for the argument from the command line.
    @return Returns the number of occurrences of this tag (0 = not set).
    *************************************************************************************************/
    public int getParamCount(String aTag)
      {
        CmdArgIntf ca = tags.get(aTag);
        if(ca == null ) { return 0; }
        return ca.getCount();
      }
    
    /**
     * Returns boolean value of switch argument.
     * 
     * @param  aTag tag to lookup reference to.
     * @return boolean value of tag. False if not set.
     */
    public boolean getParamSwitch(String aTag)
      {
        CmdArgIntf ca = tags.get(aTag);
        if(ca == null ) { return false; }
        return ca.getValueSwitch();
      }
    public CmdArgIntf getCmdArg( String aTag )
      {
        return tags.get(aTag);
      }

    /*************************************************************************************************
      Print name and version of application.
      @return Always 1.
    *************************************************************************************************/
    public int showVersion()
      {
        System.out.println(appName+" Version: "+version);
        return 1;
      }

    /*************************************************************************************************
      Shows flags and what they are doing.
      @return Always 1.
    *************************************************************************************************/
    public int showUsage()
      {
        System.out.println("USAGE: java "+appName);
        System.out.println("             ? "+"{Show Help}");
        System.out.println("             @ "+"{Show Version}");
        int  count = 0;
        // HashMap order decides the order of the usage lines; the empty-tag entry prints inline
        // without a newline.
        for(Iterator<String> it=tags.keySet().iterator(); it.hasNext(); )
          {
            String tag = it.next();
            CmdArgIntf ca = tags.get(tag);
            if( tag.equals("") )
              {
                if( count == 0 )
                  {
                    count++;
                    System.out.print("   "+ca.printArg(tag));
                  }
                else
                  {
                    System.out.print(" "+ca.printArg(tag));
                  }
              }
            else
              {
                System.out.println("             "+ca.printArg(tag));
              }
          }
        System.out.println("");
        return 1;
      }
    /*************************************************************************************************
     Testing method for command line testing.
    *************************************************************************************************/
    public static void main(String args[])
    {
      CommandLine cl = new CommandLine("Test", "1.0");
      cl.initArg("switch", false, "Testing Switch");
      cl.initArg("arg", true, 1, "ddd", "Test Arg");
      // t[3] is left null, so setArgs stops on it and shows usage.
      String[] t = new String[4];
      t[2] = "-switch";
      t[0] = "-arg";
      t[1] = "test";
      t[3] = null;
      cl.setArgs(t);
    }

    /*********************************************************************************************
    Get the default error code.
    *********************************************************************************************/
    public int getDefError()
    {
      return DEF_ERROR_CODE;
    }
  }
