/*
 * Renders the integer first argument with Integer.toBinaryString, e.g. 5 gives "101" and -1 gives
 * thirty-two ones, then hands it with the second argument to trim.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.IntegerToBase;
import com.torneno.core.expr.portable.Value;

public class Dec2Bin extends IntegerToBase implements Constants {

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    Integer n = (Integer) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    return trim(Integer.toBinaryString(n), p);
  }
}
