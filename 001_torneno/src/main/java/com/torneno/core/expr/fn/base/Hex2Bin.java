/*
 * Converts a hex string to binary: Hex2Dec.hex2dec parses the first argument,
 * Integer.toBinaryString formats it, and trim applies the second argument p.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.StringToBase;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Convert a hex string to a binary string.
 * 
 *
 */
public class Hex2Bin extends StringToBase {
  public static final String FN_NAME = "hex2bin";

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    String n = (String) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    // For example, "1F" parses to 31 and formats as "11111". Unparsable input parses to 0 and
    // formats as "0".
    return trim(Integer.toBinaryString(Hex2Dec.hex2dec(n)), p);
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
