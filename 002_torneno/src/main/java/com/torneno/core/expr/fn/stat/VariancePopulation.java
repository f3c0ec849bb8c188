/*
 * Computes the population variance in two passes. The first pass sums the usable elements to get
 * the mean, and the second sums the squared deviations from that mean. That total is then divided
 * by n. A scalar yields zero of the return type instead of an error.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

/*
 * CBL Class
 *
 * @description: Returns the variance in a biased estimate.
 *
 * @category: stat
 *
 */
public class VariancePopulation extends UniformDoubleOrBigRationalCondense
{
  @Override
  public Value evalScalar( Value parameter, AppianScriptContext appianScriptContext, UniformFunctionParameters parameters )
  {
    return parameters.getReturnType().valueOf(0d);
  }

  @Override
  public Value evalList( Value parameter, AppianScriptContext appianScriptContext, UniformFunctionParameters parameters )
  {
    return parameters.getReturnType().valueOf(variancePopulation((Number[])parameter.getValue(), parameters));
  }

  public static Number variancePopulation( Number[] np, UniformFunctionParameters parameters )
      throws FunctionException
  {
    if (np == null) return null;
    Number base = base0(parameters.getReturnType());
    Number t = base;
    int size = np.length;
    int n = 0;
    for (int i = 0; i < size; ++i)
    {
      Number i0 = np[i];
      if (i0!=null && use(i0))
      {
        t = addition(t, i0);
        ++n;
      }
    }
    // Two usable values are required, so a one-element list throws even though a single scalar
    // gives zero.
    if (n < 2) throw new FunctionException("Cannot take variance of less than two elements");
    // For {2,4,6} the mean is 4, the squared deviations add to 4+0+4 = 8, and the result is 8/3.
    Number avg = division(t, n);
    t = base;
    for (int i = 0; i < size; ++i)
    {
      Number i0 = np[i];
      // Uses the same filter as the first pass, so the deviations cover exactly the n values that
      // went into the mean.
      if (i0!=null && use(i0))
      {
        t = addition(t, pow(subtraction(i0, avg), 2));
      }
    }
    Number var = division(t, n);
    // Results that are not positive are reset to the base value from base0.
    if (compare(var, 0) <= 0) var = base;
    return var;
  }
}
