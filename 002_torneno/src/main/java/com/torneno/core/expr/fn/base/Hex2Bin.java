/*
 * Converts hex text to binary by parsing it with Hex2Dec.hex2dec, rendering the int with
 * Integer.toBinaryString and passing that and the second argument to trim.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.StringToBase;
import com.torneno.core.expr.portable.Value;

public class Hex2Bin extends StringToBase implements Constants {

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    String n = (String) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    return trim(Integer.toBinaryString(Hex2Dec.hex2dec(n)), p);
  }
}
