/*
 * Converts an octal string to hex by parsing it with Oct2Dec.oct2dec, formatting it with
 * Integer.toHexString, and passing it with p to the inherited trim.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.StringToBase;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Convert an octal string to a hex string.
 * 
 *
 */
public class Oct2Hex extends StringToBase {
  public static final String FN_NAME = "oct2hex";

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    String n = (String) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    // For example, "777" parses to 511 and formats as "1ff". A negative input such as "-1" gives
    // "ffffffff" before trim.
    return trim(Integer.toHexString(Oct2Dec.oct2dec(n)), p, true);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
