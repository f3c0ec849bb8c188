package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Arrays;
import java.util.Objects;

/* CBL Class
 * @description: Return quartile of value in list
 * 
 * @category: stat
 * 
 */

public class Quartile extends Signature
{
  public Quartile()
  {
    // The first parameter is a list of doubles and the second a single integer quartile number.
    super(Type.DOUBLE, new Type[] { Type.LIST_OF_DOUBLE, Type.INTEGER }, new boolean[] { true, false });
  }

  @Override
  public Value eval(EvalPath parentEvalPath, Value[] arguments, AppianScriptContext appianScriptContext) throws ScriptException
  {
    // A list as the quartile is rejected before the generic evaluation runs. A type lookup failure
    // is reported as IllegalArgumentException.
    if (arguments != null && arguments.length >= 2)
    {
      try
      {
        if (arguments[1].getType().isListType())
        {
          throw new IllegalArgumentException("Cannot operate on list for second argument");
        }
      }
      catch (InvalidTypeException e)
      {
        throw new IllegalArgumentException("Could not determine type of parameter");
      }
    }

    return super.eval(parentEvalPath, arguments, appianScriptContext);
  }

  @Override
  protected Value op(boolean[] b, Value[] v) throws ScriptException
  {
    return Type.DOUBLE.valueOf(quartile((Double[])v[0].getValue(), (Integer)v[1].getValue()));
  }  

  /**
   * Convert a list of values over a range to a value for a specific quartile.
   * For instance, use 2 to return the value for the 50th percentile of the consumed list.
   */
  public static Double quartile(Double[] consume, Integer quartile)
  {
    if (consume == null || quartile == null)
     return null;
     
    // Null items are dropped, as percentile does.
    consume = Arrays.stream(consume).filter(Objects::nonNull).toArray(Double[]::new);

    if (consume.length == 0)
      return 0d;

    if (consume.length == 1) return consume[0];
    
    // Quartiles 0 and 4 scan for the minimum and maximum and leave the array unsorted. Quartiles 1
    // to 3 go through percentile, which sorts a copy of consume.
    switch (quartile)
    {
      case 0:
      {
        int size = consume.length;
        if (0 == size) return null;
        Double min = consume[0];
        for (int i = 1; i < size; ++i)
          min = Math.min(min, consume[i]);
        return min;
      }
      case 4:
      {
        int size = consume.length;
        if (0 == size) return null;
        Double max = consume[0];
        for (int i = 1; i < size; ++i)
          max = Math.max(max, consume[i]);
        return max;
      }
      case 2:
        return Percentile.percentile(consume, .5);
      case 1:
        return Percentile.percentile(consume, .25);
      case 3:
        return Percentile.percentile(consume, .75);
    }
    
    // Reached for every quartile outside 0 to 4.
    throw new FunctionException("Invalid quartile: " + quartile);
  }
}
