/*
 * Renders the integer first argument with Integer.toHexString, e.g. 255 gives "ff", then passes
 * it, the second argument and true to the inherited trim.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.IntegerToBase;
import com.torneno.core.expr.portable.Value;

public class Dec2Hex extends IntegerToBase implements Constants {

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    Integer n = (Integer) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    return trim(Integer.toHexString(n), p, true);
  }
}
