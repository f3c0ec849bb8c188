/*
 * Converts an integer argument to octal text with Integer.toOctalString, then hands it and the
 * second argument p to the inherited trim.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.IntegerToBase;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Convert a decimal number to an octal string.
 * 
 *
 */
public class Dec2Oct extends IntegerToBase {
  public static final String FN_NAME = "dec2oct";

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    Integer n = (Integer) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    // For example, 8 becomes "10". A negative number gives its unsigned 32-bit form, so -1 becomes
    // "37777777777" before trim.
    return trim(Integer.toOctalString(n), p);
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
