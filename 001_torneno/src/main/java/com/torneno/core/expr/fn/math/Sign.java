package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformIntegerFromDouble;

import java.util.Set;

/**
 * The sign of a number: 1 if it is positive, -1 if it is negative and 0 if it is zero.
 */
public class Sign extends UniformIntegerFromDouble {
  public static final String FN_NAME = "sign";

  @Override
  public Integer op(Double item) {
    return sign(item);
  }

  public static int sign(double x) {
    return (int) Math.signum(x);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
