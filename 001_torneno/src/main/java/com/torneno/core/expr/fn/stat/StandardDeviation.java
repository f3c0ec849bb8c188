/*
 * Computes the sample standard deviation as the square root of Variance.variance. It inherits that
 * method's filtering, and its rule that at least two usable items are needed, which surfaces as a
 * FunctionException. Scalar input is rejected.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class StandardDeviation extends Variance {
  public static final String FN_NAME = "stdev";

  @Override
  public Value evalScalar(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) {
    // This overrides Variance's scalar handling with the same exception type but its own message.
    throw new FunctionException("Cannot take standard deviation of scalar");
  }

  @Override
  public Value evalList(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) {
    return params.getReturnType().valueOf(standardDeviation((Number[]) v.getValue(), params));
  }

  public static Number standardDeviation(final Number v[], final UniformFunctionParameters params) throws FunctionException {
    if (v == null) {
      return null;
    }
    else {
      // The first element's class sets the result type, but the root is taken in double precision.
      // An empty array is reported as a function error here, before variance runs.
      if (v.length == 0) {
        throw new FunctionException("Cannot take standard deviation of an empty list");
      }
      // The type check looks only at v[0]. A null first item takes the Double path even if later
      // items are BigNumber.
      if (v[0] instanceof BigNumber) {
        // The root is taken in double precision and then wrapped back into a BigNumber, so
        // exactness beyond double is lost.
        return BigNumber.valueOf(Math.sqrt(variance(v, params).doubleValue()));
      }
      return Math.sqrt(variance(v, params).doubleValue());
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
