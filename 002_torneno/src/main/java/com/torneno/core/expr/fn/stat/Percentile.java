package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Arrays;
import java.util.Objects;

/* CBL Class
 * @description: Return percentile of value in list
 * 
 * @category: stat
 * 
 */

public class Percentile extends Signature
{
  public Percentile()
  {
    super(Type.DOUBLE, new Type[] { Type.LIST_OF_DOUBLE, Type.DOUBLE }, new boolean[] { true, false });
  }

  @Override
  public Value eval(EvalPath parentEvalPath, Value[] arguments, AppianScriptContext appianScriptContext) throws ScriptException
  {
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
    return Type.DOUBLE.valueOf(percentile((Double[])v[0].getValue(), (Double)v[1].getValue()));
  }

  /**
   * Convert a list of values over a range to a value for a specific percentile.
   * For instance, use .5 to return the value for the 50th percentile of the
   * consumed list.
   */
  public static Double percentile(Double[] consume, Double percentile)
  {
    if (consume == null || percentile == null)
     return null;
     
    // Null items are dropped, as rank and var do.
    consume = Arrays.stream(consume).filter(Objects::nonNull).toArray(Double[]::new);

    if (consume.length == 0)
      return 0d;

    if (1 == consume.length)
      return consume[0];

    // Sorts the copy without nulls, so the caller's array keeps its order.
    Arrays.sort(consume);
    
    // Fractional index into the sorted list. With 4 values and .5, this is 1.5, so the result lies
    // halfway between consume[1] and consume[2].
    double modCnt = percentile * (consume.length - 1);
    
    // One ulp lifts a product that lands just under a whole number, so the cast picks the intended
    // index. Infinite products are left alone, since adding ulp(infinity) to negative infinity
    // gives NaN.
    if (!Double.isInfinite(modCnt)) modCnt += Math.ulp(modCnt);
    int fpos = (int)Math.floor(modCnt);
    
    // Percentiles below 0 return the minimum and those above 1 return the maximum.
    if (fpos < 0 || percentile == Double.NEGATIVE_INFINITY) return consume[0];
    if (fpos >= consume.length - 1 || percentile == Double.POSITIVE_INFINITY) return consume[consume.length - 1];
    
    double l = consume[fpos];
    double u = consume[1 + fpos];          
    double mod = modCnt % 1;
    // Java's % keeps the dividend's sign, so a negative remainder is shifted into [0, 1).
    if (mod < 0) mod += 1;
  
    return l + mod * (u - l);
  }
}
