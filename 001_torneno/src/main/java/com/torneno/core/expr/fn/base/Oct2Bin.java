/*
 * Converts an octal string to binary by parsing it with Oct2Dec.oct2dec, formatting it with
 * Integer.toBinaryString, and passing it with p to the inherited trim.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.StringToBase;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Convert an octal string to a binary string.
 * 
 *
 */
public class Oct2Bin extends StringToBase {
  public static final String FN_NAME = "oct2bin";

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    String n = (String) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    // For example, "17" parses to 15 and formats as "1111". Unparsable input parses to 0 and
    // formats as "0".
    return trim(Integer.toBinaryString(Oct2Dec.oct2dec(n)), p);
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
