/*
 * Renders the integer first argument with Integer.toOctalString, e.g. 8 gives "10", and passes
 * that with the second argument to the inherited trim.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.IntegerToBase;
import com.torneno.core.expr.portable.Value;

public class Dec2Oct extends IntegerToBase implements Constants {

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    Integer n = (Integer) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    return trim(Integer.toOctalString(n), p);
  }
}
