/*
 * Computes the population standard deviation as the square root of
 * VariancePopulation.variancePopulation. evalScalar is not overridden, so a scalar argument still
 * returns the inherited zero instead of failing.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class StandardDeviationPopulation extends VariancePopulation {
  public static final String FN_NAME = "stdevp";

  @Override
  public Value evalList(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) {
    return params.getReturnType().valueOf(standardDeviationPopulation((Number[]) v.getValue(), params));
  }

  static public Number standardDeviationPopulation(final Number v[], final UniformFunctionParameters params) throws FunctionException {
    if (v == null) {
      return null;
    }
    else {
      // The first element's class sets the result type, and the root is taken in double precision.
      // An empty array is reported as a function error here, before variancePopulation runs.
      if (v.length == 0) {
        throw new FunctionException("Cannot take standard deviation of an empty list");
      }
      // Only the first item decides the result type, so a null first item leads to a Double
      // result.
      if (v[0] instanceof BigNumber) {
        // variancePopulation throws when fewer than two usable items remain, and that exception
        // propagates out of this call unchanged.
        return BigNumber.valueOf(Math.sqrt(variancePopulation(v, params).doubleValue()));
      }
      return Math.sqrt(variancePopulation(v, params).doubleValue());
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
