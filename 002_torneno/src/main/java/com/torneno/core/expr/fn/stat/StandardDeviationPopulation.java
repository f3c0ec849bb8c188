/*
 * Computes the population standard deviation as the square root of the biased variance from
 * VariancePopulation. Scalars fall through to the inherited evalScalar, which returns zero.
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
 * @description: Returns the standard deviation in a biased estimate fashion.
 *
 * @category: stat
 *
 */
public class StandardDeviationPopulation extends VariancePopulation
{
  @Override
  public Value evalList( Value parameter, AppianScriptContext appianScriptContext, UniformFunctionParameters parameters )
  {
    return parameters.getReturnType().valueOf(standardDeviationPopulation((Number[])parameter.getValue(), parameters));
  }

  /**
   * The first element decides whether a BigRational or a Double comes back. For {2,4,4,4,5,5,7,9}
   * the population variance is 32/8 = 4, so the result is 2.
   */
  public static Number standardDeviationPopulation( Number[] np, UniformFunctionParameters parameters )
    throws FunctionException
  {
    if (np == null) return null;
    if (np.length > 0 && np[0] instanceof BigRational )
      return BigRational.valueOf(Math.sqrt(VariancePopulation.variancePopulation(np, parameters).doubleValue()));
    return Math.sqrt(VariancePopulation.variancePopulation(np, parameters).doubleValue());
  }
}
