/*
 * Tests a double for positive infinity and returns the integer-coded boolean, with null giving
 * false; the function is declared usable in every evaluation environment.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformBooleanFromDouble;

import java.util.Set;

public class IsPositiveInfinity extends UniformBooleanFromDouble {
  public final static String FN_NAME = "ispositiveinfinity";

  @Override
  public Integer op(Double x) {
    return isPositiveInfinity(x);
  }

  public static Integer isPositiveInfinity(Double x) {
    if (x == null)
      return Constants.BOOLEAN_FALSE;
    // NaN and negative infinity compare unequal here, so both give false.
    return x.doubleValue() == Double.POSITIVE_INFINITY ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
