/*
 * Converts a binary string to hex: Bin2Dec.bin2dec parses the first argument, Integer.toHexString
 * formats it, and the inherited trim applies the second argument p.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.StringToBase;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Convert a binary number to a hex string.
 * 
 *
 */
public class Bin2Hex extends StringToBase {
  public static final String FN_NAME = "bin2hex";

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    String n = (String) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    // A negative input formats as two's-complement digits: "-1" becomes "ffffffff" before trim.
    // Unparsable input becomes 0.
    return trim(Integer.toHexString(Bin2Dec.bin2dec(n)), p, true);
  }
 
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
