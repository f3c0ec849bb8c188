/*
 * Returns the positions that would put the combined values of all arguments into sorted order, as
 * a list of integers. eval prepares the input the same way the sort does: it turns a scalar first
 * type into its list type, casts every argument to that type and joins their arrays into one list.
 * It then dispatches on form, which is set to LIST, so evalList runs. evalList builds an AList,
 * takes its sortIntegerArray result and passes it through the protected sorted hook. A null or
 * null-valued result becomes a FunctionException.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class ASortIndices extends Function implements Constants {
  public Value eval(EvalPath p, Value[] args, AppianScriptContext asc)
  {
    // No arguments yield an empty integer list, which is the same type the normal path returns.
    if(args == null || args.length == 0) 
    {
      return Type.LIST_OF_INTEGER.valueOf(new Integer[0]); 
    }
    //the arguments are handled as lists of the first argument's type
    Type elementType = args[0].getType();

    try 
    { 
      //if they call us with a scalar, treat it as a list
      if(!elementType.isListType())
      {
        elementType = elementType.listOf();
      }
    } 
    catch(InvalidTypeException e)
    { 
      throw new FunctionException("Cannot sort data other than list: " + e.getMessage(), e); 
    }

    try 
    {
      nullCheck(args, 1);

      Form form = Form.LIST;
      // Verify that the arguments are lists of the same type; if they are not, convert them.
      Type castType = elementType;
      int length = args.length;
      for (int i = 0; i < length; i++)
      {
        if (!castType.equals(args[i].getType()))
        {
          args[i] = castType.cast(args[i], asc.getSession());
        }
      }

      // Concatenate all arguments back to back into a single list.
      if (elementType != null && elementType.isListType())
      {
        // The lengths are summed first to size the combined array, then each argument is copied at
        // offset to. Arguments whose value is null contribute nothing, so [5], null and [4,6] give
        // [5,4,6].
        int sum = 0;
        for (int i = 0; i < length; i++)
        {
          Object array = args[i].getValue();
          if (array != null)
          {
            sum += Array.getLength(array);
          }
        }
        Object append = elementType.typeOf().newArray(sum);
        int to = 0;
        for (int i = 0; i < length; i++)
        {
          Object array = args[i].getValue();
          if (array != null)
          {
            int sublength = Array.getLength(array);
            System.arraycopy(array, 0, append, to, sublength);
            to += sublength;
          }
        }
        args = new Value[] { elementType.valueOf(append) };
      }

      Value r;
      switch(form) 
      {
        case LIST :
          r = evalList(args[0], asc); 
        break;
        case BULK_LIST:
            r = evalBulkList(args[0], asc);
          break;
        default:
          throw new FunctionException("Invalid form");
      }

      // Guards the dispatch result: a branch that yields null or a null Value makes the call fail
      // instead of returning nothing.
      if(r == null || r.isNull()) 
      {
        throw new FunctionException("Invalid function result (null)"); 
      }
      return r;
    } 
    catch(InvalidTypeException e) 
    { 
      throw new FunctionException("Invalid type in uniform function: " + e.getMessage(), e);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new FunctionException("Invalid array index in uniform function: " + e.getMessage(), e);
    }
    catch (IllegalArgumentException e) 
    {
      throw new FunctionException("Invalid argument in uniform function: " + e.getMessage(), e);
    }
  }


  public Value evalList(Value arg, AppianScriptContext asc) {
    // The combined list is read as an object array, so the returned indices are positions in that
    // joined list. For arguments [30] and [10,20], the positions run from 0 to 2 across both
    // arguments.
    Object[] o = (Object[])((Value)arg).getValue();
    AList aList = new AList(o);
    Integer[] indices = sorted(aList.sortIntegerArray());
    Value result = (Type.LIST_OF_INTEGER).valueOf(indices);
    return result;

  }

  /**
   * Returns the indices unchanged. Overriding it lets a subclass change the order of the returned
   * positions.
   */
  protected Integer[] sorted(Integer[] result)
  {
    return result;
  }


  public Value evalBulkList(Value arg, AppianScriptContext asc) {
    return null;
  }

}
