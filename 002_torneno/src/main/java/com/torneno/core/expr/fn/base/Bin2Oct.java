/*
 * Parses binary text with Bin2Dec.bin2dec and passes its Integer.toOctalString form, e.g. "1000"
 * gives "10", to the inherited trim with the second argument.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.StringToBase;
import com.torneno.core.expr.portable.Value;

public class Bin2Oct extends StringToBase implements Constants {

  @Override
  public Value op(boolean[] scalar, Value[] values) {
    String n = (String) values[0].getValue();
    Integer p = (Integer) values[1].getValue();
    return trim(Integer.toOctalString(Bin2Dec.bin2dec(n)), p);
  }
}
