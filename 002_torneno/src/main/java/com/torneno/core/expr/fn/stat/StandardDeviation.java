/*
 * Computes the sample standard deviation as the square root of the unbiased variance from
 * Variance, so it keeps that method's element filtering and its error when fewer than two values
 * are usable.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

/*
 * CBL Class
 *
 * @description: Returns the standard deviation in an unbiased estimate fashion.
 *
 * @category: stat
 *
 */
public class StandardDeviation extends Variance
{
  @Override
  public Value evalScalar( Value parameter, AppianScriptContext appianScriptContext, UniformFunctionParameters parameters )
  {
    throw new FunctionException("Cannot take standard deviation of scalar");
  }

  @Override
  public Value evalList( Value parameter, AppianScriptContext appianScriptContext, UniformFunctionParameters parameters )
  {
    return parameters.getReturnType().valueOf(standardDeviation((Number[])parameter.getValue(), parameters));
  }

  /**
   * Only the first element picks the result kind: a BigRational there gives a BigRational, and
   * anything else gives a boxed Double. Either way the square root is taken in double precision,
   * so rational inputs lose exactness.
   */
  public static Number standardDeviation( Number[] np, UniformFunctionParameters parameters )
    throws FunctionException
  {
    if (np == null) return null;
    if (np.length > 0 && np[0] instanceof BigRational )
      return BigRational.valueOf(Math.sqrt(Variance.variance(np, parameters).doubleValue()));
    return Math.sqrt(Variance.variance(np, parameters).doubleValue());
  }
}
