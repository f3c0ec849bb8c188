/*
 * Parses a binary string into an int for the bin2dec function. Bin2Hex and Bin2Oct reuse the
 * static parser before formatting in another base.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformIntegerFromString;

import java.util.Set;

/**
 * Convert binary to decimal.
 * 
 *
 */
public class Bin2Dec extends UniformIntegerFromString {
  public static final String FN_NAME = "bin2dec";
  private static final int RADIX = 2;

  /**
   * Convert a binary string to an integer. Returns 0 if the string holds no valid binary number.
   */
  @Override
  public Integer op(String item) {
    return bin2dec(item);
  }

  public static int bin2dec(String x) {
    if (x == null) {
      x = "";
    }

    int length = x.length();
    StringBuilder sb = new StringBuilder();
    boolean negative = false;
    for (int i = 0; i < length; i++) {
      char ch = x.charAt(i);
      // Only '0' and '1' are kept and all other characters are dropped. A '-' anywhere makes the
      // result negative, so "1-01" parses as -5.
      if (ch >= '0' && ch <= '1') {
        sb.append(ch);
      } else if (ch == '-') {
        negative = true;
      }
    }
    // Empty input, a lone "-" or more than 31 significant digits make parseInt throw, and the
    // result becomes 0.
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
