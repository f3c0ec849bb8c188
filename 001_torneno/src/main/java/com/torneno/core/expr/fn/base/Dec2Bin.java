/*
 * Converts an integer argument to binary text with Integer.toBinaryString, then passes that text
 * and the second argument p to the inherited trim.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.IntegerToBase;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Convert a decimal number to a binary string.
 * 
 *
 */
public class Dec2Bin extends IntegerToBase {
  public static final String FN_NAME = "dec2bin";

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    Integer n = (Integer) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    // For example, 10 becomes "1010". Negative numbers give two's-complement digits, so -1 becomes
    // thirty-two '1' characters before trim.
    return trim(Integer.toBinaryString(n), p);
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
