/*
 * Returns the absolute value of one number. BigNumber inputs stay exact through their own abs, and
 * any other Number goes through double arithmetic.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDoubleOrBigRational;

import java.util.Set;

public class Abs extends UniformDoubleOrBigRational {
  public static final String FN_NAME = "abs";

  @Override
  public Number op(final Number item) {
    // Non-BigNumber inputs, integers included, always come back as a Double.
    return item instanceof BigNumber
      ? ((BigNumber)item).abs()
      : Double.valueOf(Math.abs(item.doubleValue()));
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
