package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * This function takes a list, and a value, and appends this value to the end of
 * the list.  If the value is itself a list, the two lists are concatenated.
 */
public class Append extends Function implements Constants { 

  public Value eval(EvalPath p, Value[] args, AppianScriptContext asc){
    check(args, 0);
    // Zero arguments give a null value; a single argument is returned exactly as given, with no
    // cast.
    if (args.length == 0) 
    {
      return Type.NULL.valueOf(null);
    }
    if (args.length == 1) 
    {
      return args[0];
    }

    try 
    {
      Value prevv = args[0];
      Value nextv;
      for (int i = 1; i < args.length; i++)
      {
        nextv = args[i];
        Type nextt = nextv.getType();
        Type prevt = prevv.getType();
        // If the previous is null and isn't a record,
        // the result will take the current's type.
        if (prevv.isNull() && !prevt.isRecordType()) 
        {
          if (nextt.isListType()) //take the type of the current list
          {
            prevv = nextt.valueOf(nextt.typeOf().emptyOf());
          }
          else //take the list of the scalar type of current
          {
            prevv = nextt.listOf().valueOf(nextt.emptyOf());
          }
        }
        else if (nextv.isNull()) // if the next is null truncate the type to the previous type
        {
          // A null next value is rebuilt as the null of the previous type so both sides of the
          // append share a type.
          nextv = prevt.valueOf(prevt.nullOf());
        }
        // Each step appends onto the running result, so arguments join left to right.
        prevv = Data.append(prevv, nextv, asc.getSession());
      }
      return prevv;
    } 
    catch(InvalidTypeException e) 
    { 
      throw new FunctionException("Invalid type: " + e.getMessage(), e); 
    }
  }
}
