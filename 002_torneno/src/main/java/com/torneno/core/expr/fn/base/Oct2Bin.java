/*
 * Parses octal text with Oct2Dec.oct2dec and renders it with Integer.toBinaryString, e.g. "17"
 * gives 15 and then "1111", before trim with the second argument.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.StringToBase;
import com.torneno.core.expr.portable.Value;

public class Oct2Bin extends StringToBase implements Constants {

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    String n = (String) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    return trim(Integer.toBinaryString(Oct2Dec.oct2dec(n)), p);
  }
}
