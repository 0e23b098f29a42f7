package com.cs.software.engine.util;

import java.util.ArrayList;
import java.util.List;

/**
  Same as CmdArg but with setValue method changed to handle multiple arguments.
*/
public class CmdArgMulti extends CmdArg
  {
    private static final int DEF_ERROR_CODE                   = -9119;
    
    /**
     * Holds each accepted value in the order setValue received it; getValue(int) indexes into this
     * list.
     */
    private List<Object>     value;
    /**
     * Read position for getValue(); it only moves forward and is never reset, so each value is
     * returned once.
     */
    private int              current; // current value counter.
    private List<String>     tags     = new ArrayList<String>();
 
    /*********************************************************************************************
      Creates the Command Argument object.
      This keeps track of all possible multiple values for an argument tag.
    *********************************************************************************************/
    public CmdArgMulti(boolean aRequired, int aCount, Object aDef, String aDescription)
      {
        super(aRequired, aCount, aDef, aDescription);
        value   = new ArrayList<Object>();
        current = 0;
      }

    /**
     * Set the value for this argument using an instance of this object as the arg.
     *
     * Use -1 to allow for an unlimited number of these values.
     * @param  aObj value to set to.
     * @return 0 = successful setting of value.
     *         1 = too many arguments set.
     */
    @Override
    public int setValue(Object aObj)
      {
        // A count of -1 lifts the limit; otherwise counter, from CmdArg, stops adding once it
        // reaches count, so a count of 3 accepts three values and rejects the fourth.
        if( count == -1 || counter < count )
          {
            value.add(aObj);
            counter++;
            return 0;
          }
        else
          {
            return 1;
          }
      }
   
    /**
     * Set tag for this argument.
     *
     * @param  aTag tag for this argument.
     * @return Nothing.
     */
    @Override
    public void setTag(String aTag)
      {
        // Tags accumulate rather than replace, so getTag(n) returns the n-th tag that was set.
        tags.add(aTag);
      }
    
    /**
     * Get a tag for this argument by its index in the list.
     *
     * @param  anArgNumber index of tag argument.
     * @return tag value.
     */
    @Override
    public String getTag(int anArgNumber)
      {
        if( tags == null )
          {
            return "";
          }
        if( anArgNumber >= 0 && anArgNumber < tags.size() )
          {
            return tags.get(anArgNumber).toString();
          }
        else
          {
            return ""; // appropriate tag value wasn't set.
          }
      }

    /**
     * Get next value for this argument.
     *
     * @return String next value in list.
     */
    @Override
    public String getValue()
      {
        // With no value set, the default (or "") kept by CmdArg is returned.
        if( value.isEmpty() )
          {
            return super.getValue();
          }
        // There is no bounds check here, so calling this more times than values were set throws
        // IndexOutOfBoundsException.
        String str = value.get(current).toString();
        current++;
        return str;
      }

    /**
     * Get a value by its index.
     *
     * @param  anArgNumber index of value wanted.
     * @return String value by index.
     */
    @Override
    public String getValue(int anArgNumber)
      {
        if( value == null )
          {
            return "";
          }
        if( anArgNumber >= 0 && anArgNumber < value.size() )
          {
            return value.get(anArgNumber).toString();
          }
        else
          {
            return ""; // appropriate argument wasn't set.
          }
      }

    /**
     * Print this arguments description.
     * @param  aTag tag for this argument list.
     * @return String of description.
     */
    @Override
    public String printArg(String aTag)
      {
        /* Show curly braces with either count or default value. */
        String tmpDef;
        if( defValue == null )
        {
          tmpDef = new String(" {("+count+")} Desc: "+desc);
        }
      else
        {
          tmpDef = new String(" {("+count+") "+defValue+"} Desc: "+desc);
        }
        // An empty tag marks the untagged argument list, which prints as "<tag> " pairs with no
        // count, default or description.
        if( aTag.equals("") )
          {
            StringBuffer tmpTag = new StringBuffer("");
            for( int i=0; i<tags.size(); i++ )
              {
                tmpTag.append("<");
                tmpTag.append(tags.get(i).toString());
                tmpTag.append("> ");
              }
            return tmpTag.toString();
          }
        if( reqFlag ) {     return new String("-"+aTag+tmpDef);  }
        else          { return new String("[-"+aTag+tmpDef+"]");  }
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
