/*
 * Computes the unbiased sample variance in one pass by keeping the sum and the sum of squares of
 * the usable elements. The inherited helpers addition, pow and division work in the number kind
 * that the return type calls for. Scalars are rejected, and lists go through variance.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

/*
 * CBL Class
 *
 * @description: Returns the variance in an unbiased estimate.
 *
 * @category: stat
 *
 */
public class Variance extends UniformDoubleOrBigRationalCondense
{
  @Override
  public Value evalScalar( Value parameter, AppianScriptContext appianScriptContext, UniformFunctionParameters parameters )
  {
    throw new FunctionException("Cannot take variance of scalar");
  }

  @Override
  public Value evalList( Value parameter, AppianScriptContext appianScriptContext, UniformFunctionParameters parameters )
  {
    return parameters.getReturnType().valueOf(variance((Number[])parameter.getValue(), parameters));
  }

  public static Number variance( Number[] np, UniformFunctionParameters parameters )
    throws FunctionException
  {
    if (np == null) return null;
    // The value from base0 for the return type seeds both sums and is also the fallback result.
    Number base = base0(parameters.getReturnType());
    Number s0 = base;
    Number s1 = base;
    int size = np.length;
    int n = 0;
    for (int i = 0; i < size; ++i)
    {
      Number i0 = np[i];
      // Null entries and entries that use rejects are skipped and do not count toward n.
      if (i0!=null && use(i0))
      {
        s0 = addition(s0, i0);
        s1 = addition(s1, pow(i0, 2));
        ++n;
      }
    }
    if (n < 2)
      throw new FunctionException("Cannot take variance of less than two elements");
    // Uses (n·Σx² − (Σx)²) / (n(n−1)). For {1,2,3} this gives (3·14 − 36) / 6 = 1.
    Number var =
      division(
        subtraction(
          multiply(s1, BigRational.valueOf(n)),
          pow(s0, 2)),
        n * (n - 1));
    // A result that is not positive, such as cancellation in the subtraction can give for equal
    // double values, is replaced by base.
    if (compare(var, 0) <= 0)
      var = base;
    return var;
  }
}
