/*
 * Parses loosely formatted octal text into an int; op delegates to the static oct2dec, which
 * Oct2Bin and Oct2Hex call directly.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformIntegerFromString;

public class Oct2Dec extends UniformIntegerFromString implements Constants {

  private static final int RADIX = 8;

  @Override
  public Integer op(String item) {
    return oct2dec(item);
  }

  public static int oct2dec(String x) {
    if (x == null)
      x = "";
    int length = x.length();

    // Keeps only octal digits; a '-' anywhere makes the result negative
    StringBuilder sb = new StringBuilder();
    boolean negative = false;
    for (int i = 0; i < length; i++) {
      char ch = x.charAt(i);
      if (ch >= '0' && ch <= '7') {
        sb.append(ch);
      } else if (ch == '-') {
        negative = true;
      }
    }

    // No digits (null, empty, "9") or a value past int range makes parseInt throw, which yields 0;
    // "1-7" keeps "17" and returns -15.
    try {
      if (negative) {
        return Integer.parseInt("-" + sb.toString(), RADIX);
      }
      return Integer.parseInt(sb.toString(), RADIX);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
