package com.torneno.core.expr.fn.logical;

import com.torneno.core.Constants;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformBoolean;

import java.util.Set;

/**
 * Implements logical not.
 * The keyword is not() and the logic is as follows:
 *  in a ? t : f
 *  not(in) = in ? f : t
 */
public class Not extends UniformBoolean {

  public static final String FN_NAME = "not";

  @Override
  public Integer op(final Integer in) {
    int i = in;
    // Integer.MIN_VALUE marks a null boolean
    if (Integer.MIN_VALUE == i) {
      throw new NullPointerException("A null parameter has been passed.");
    }
    // Any nonzero value counts as true, so not(2) is false and only 0 gives true.
    return (0 != i ? Constants.BOOLEAN_FALSE : Constants.BOOLEAN_TRUE);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
