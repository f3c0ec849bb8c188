/*
 * Sorts the values of all arguments as one list and returns them in sorted order, typed as a list
 * of the first argument's type. eval first turns a scalar first type into its list type and casts
 * every argument to that type. It then joins their arrays end to end and asks AList for the sorted
 * index order, using the default comparator. The protected sorted hook receives that index array
 * and may reorder it before the elements are copied into a new array by those indices.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.common.AEDataComparator;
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

public class ASort extends Function implements Constants 
{
  public Value eval(EvalPath p, Value[] args, AppianScriptContext asc)
  {
    // With no arguments there is nothing to sort, so an empty integer list is returned instead of
    // a list of some element type.
    if(args == null || args.length == 0) 
    {
      return Type.LIST_OF_INTEGER.valueOf(new Integer[0]); 
    }
    //the result is always a list of the first argument's type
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

      // Cast every argument to the list type of the first one.
      Type castType = elementType;
      int length = args.length;
      for (int i = 0; i < length; i++)
      {
        if (!castType.equals(args[i].getType()))
        {
          args[i] = castType.cast(args[i], asc.getSession());
        }
      }

      // Convert all arguments into arrays to allow back-to-back concatenation.
      if (elementType != null && elementType.isListType())
      {
        // Two passes: the first adds up the lengths to size the target array, the second copies
        // each argument at offset to. An argument whose value is null adds zero and is skipped, so
        // [3,1] and [2] give sum 3 and the array [3,1,2].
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

      AEDataComparator comparator = AEDataComparator.getDefaultAEDataComparator(); 
      Object[] o = (Object[])((Value)args[0]).getValue();
      AList aList = new AList(o);
      int[] indices = sorted(aList.sortIntArray( comparator ));
      // Place the elements in sorted order into a new array.
      Class type1 = o.getClass().getComponentType();
      int listArgLength =  o.length;
      Object newList1 = (Object[])Array.newInstance( type1, listArgLength); 
      for ( int i = 0; i < listArgLength ; i++ )
      {
        Array.set( newList1, i, Array.get( o, indices[i]));
      }   
      return elementType.valueOf(newList1);
    } 
    catch(InvalidTypeException e) 
    { 
      // An IllegalArgumentException, such as one from Array.set on a mismatched element, is
      // rethrown as a FunctionException below with the same message.
      throw new FunctionException("Invalid type in uniform function: " + e.getMessage(), e);
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new FunctionException("Invalid array index in uniform function: " + e.getMessage(), e);
    }
    catch (IllegalArgumentException e) 
    {
      throw new FunctionException(e.getMessage(), e);
    }
  }

  /**
   * Returns the index array unchanged. A subclass can override it to change the order before the
   * elements are copied.
   */
  protected int[] sorted(int[] result)
  {
    return result;
  }

}
