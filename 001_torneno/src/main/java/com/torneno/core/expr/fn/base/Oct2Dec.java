/*
 * Parses an octal string into an int for the oct2dec function. Oct2Bin and Oct2Hex reuse the
 * static parser before formatting in another base.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformIntegerFromString;

import java.util.Set;

/**
 * Convert octal string to decimal.
 * 
 *
 */
public class Oct2Dec extends UniformIntegerFromString {
  public static final String FN_NAME = "oct2dec";
  private static final int RADIX = 8;

  /**
   * Convert an octal string to an integer. Returns 0 if the string holds no valid octal number.
   */
  @Override
  public Integer op(String item) {
    return oct2dec(item);
  }

  public static int oct2dec(String x) {
    if (x == null) {
      x = "";
    }

    int length = x.length();
    StringBuilder sb = new StringBuilder();
    boolean negative = false;
    for (int i = 0; i < length; i++) {
      char ch = x.charAt(i);
      // Digits 8 and 9 are skipped like any other non-octal character, so "18" parses as 1.
      if (ch >= '0' && ch <= '7') {
        sb.append(ch);
      } else if (ch == '-') {
        // A '-' at any position negates the result, so "-17" gives -15.
        negative = true;
      }
    }
    // No kept digits, a lone "-" or a value beyond int range makes parseInt throw, and the method
    // returns 0.
    try {
      if (negative) {
        return Integer.parseInt("-" + sb.toString(), RADIX);
      } else {
        return Integer.parseInt(sb.toString(), RADIX);
      }
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
