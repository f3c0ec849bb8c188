/*
 * Computes the population variance in two passes: the first finds the mean of the usable items,
 * the second sums their squared deviations from it. Nulls and items rejected by use are skipped in
 * both passes. A scalar argument yields zero, in BigNumber or Double form to match the input.
 * StandardDeviationPopulation extends this class and takes the square root of variancePopulation.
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

public class VariancePopulation extends UniformDoubleOrBigRationalCondense {
  public static final String FN_NAME = "varp";

  @Override
  public Value evalScalar(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) {
    // The scalar path returns zero, while a single-item list goes through evalList and throws
    // below.
    if (v.getValue() instanceof BigNumber) {
      return params.getReturnType().valueOf(BigNumber.valueOf(0.0D));
    }
    return params.getReturnType().valueOf(Double.valueOf(0.0D));
  }

  @Override
  public Value evalList(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) {
    return params.getReturnType().valueOf(variancePopulation((Number[]) v.getValue(), params));
  }

  public static Number variancePopulation(final Number v[], final UniformFunctionParameters params) throws FunctionException {
    if (v == null) {
      return null;
    }
    
    Number base = UniformDoubleOrBigRationalCondense.base0(params.getReturnType());
    Number result = base;
    int length = v.length;
    int count = 0;
    for (int i = 0; i < length; i++) {
      Number item = v[i];
      if (item != null && use(item)) {
        result = addition(result, item);
        count++;
      }
    }
    // The same usable-item count is required as in Variance, so a list with one usable item throws
    // here.
    if (count < 2) {
      throw new FunctionException("Cannot take variance of less than two elements");
    }
    Number avg = division(result, count);
    // result is reset to base so the second pass accumulates only squared deviations, not the sum
    // from the first pass.
    result = base;
    for (int i = 0; i < length; i++) {
      Number item = v[i];
      // This filter must match the first pass, so that every item counted there contributes
      // exactly one deviation here.
      if (item != null && use(item)) {
        result = addition(result, pow(subtraction(item, avg), 2));
      }
    }
    // Example with {1, 2, 3}: the mean is 2, the squared deviations sum to 1 + 0 + 1 = 2, and 2 /
    // 3 gives about 0.667.
    result = division(result, count);
    // A result of zero or below is replaced by base.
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
