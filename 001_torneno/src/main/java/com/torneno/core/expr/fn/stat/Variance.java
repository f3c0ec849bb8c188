/*
 * Computes the sample variance in one pass, using the identity (n * sum of squares - sum squared)
 * / n / (n - 1). Items that are null or rejected by use are skipped. StandardDeviation extends
 * this class and reuses the static variance.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Variance extends UniformDoubleOrBigRationalCondense {
  public static final String FN_NAME = "var";
  
  @Override
  public Value evalScalar(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) {
    throw new FunctionException("Cannot take variance of scalar");
  }

  @Override
  public Value evalList(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) {
    return params.getReturnType().valueOf(variance((Number[]) v.getValue(), params));
  }

  public static Number variance(final Number v[], final UniformFunctionParameters params) throws FunctionException {
    if (v == null) {
      return null;
    }
    // base0 for the return type seeds both sums, so they start in the same numeric representation
    // the result will use.
    Number base = UniformDoubleOrBigRationalCondense.base0(params.getReturnType());
    Number sum = base;
    Number sumsq = base;
    int n = 0;
    int length = v.length;
    for (int i = 0; i < length; i++) {
      Number item = v[i];
      if (item != null && use(item)) {
        sum = addition(sum, item);
        sumsq =  addition(sumsq, pow(item, 2));
        n++;
      }
    }
    // Fewer than two usable items would leave the n - 1 divisor at zero or below, so this case
    // throws instead.
    if (n < 2) {
      throw new FunctionException("Cannot take variance of less than two elements");
    }
    // Example with {1, 2, 3}: sum is 6, sumsq is 14, and n is 3. That gives (42 - 36) / 3 / 2 = 1.
    Number result = division(division(subtraction(multiply(sumsq, BigNumber.valueOf(n)), pow(sum, 2)), n), (n-1));
    // A zero or negative result, which the difference above can give through rounding when all
    // items are equal, is replaced by base.
    if (compare(result, 0) <= 0) {
      // TODO: perhaps validate some rounding here? perhaps perturb result by a double epsilon?
      result = base;
    }
    return result;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
