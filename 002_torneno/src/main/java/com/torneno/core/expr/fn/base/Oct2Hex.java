/*
 * Parses octal text with Oct2Dec.oct2dec and renders it with Integer.toHexString, e.g. "377" gives
 * 255 and then "ff", before trim with the second argument and true.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.StringToBase;
import com.torneno.core.expr.portable.Value;

public class Oct2Hex extends StringToBase implements Constants {

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    String n = (String) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    return trim(Integer.toHexString(Oct2Dec.oct2dec(n)), p, true);
  }
}
