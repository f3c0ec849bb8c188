/*
 * Converts an integer argument to hex text with Integer.toHexString, then hands the text and the
 * second argument p to the inherited trim.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.IntegerToBase;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Convert a decimal number to a hex string.
 * 
 *
 */
public class Dec2Hex extends IntegerToBase {
  public static final String FN_NAME = "dec2hex";

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    Integer n = (Integer) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    // For example, 255 becomes "ff". Negative numbers give two's-complement digits, so -1 becomes
    // "ffffffff" before trim.
    return trim(Integer.toHexString(n), p, true);
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
