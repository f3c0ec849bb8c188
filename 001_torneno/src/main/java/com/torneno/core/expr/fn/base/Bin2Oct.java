/*
 * Converts a binary string to octal by parsing it with Bin2Dec.bin2dec, formatting it with
 * Integer.toOctalString, and passing it with p to the inherited trim.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.StringToBase;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Convert a binary number to an octal string.
 * 
 *
 */
public class Bin2Oct extends StringToBase {
  public static final String FN_NAME = "bin2oct";

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    String n = (String) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    // For example, "1010" parses to 10 and formats as "12". Unparsable input parses to 0 and
    // formats as "0".
    return trim(Integer.toOctalString(Bin2Dec.bin2dec(n)), p);
  }
 
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
