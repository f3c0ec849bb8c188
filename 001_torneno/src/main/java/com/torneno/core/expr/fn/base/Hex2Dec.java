/*
 * Parses a hex string into an int for the hex2dec function. Hex2Bin and Hex2Oct reuse the static
 * parser before formatting in another base.
 */
package com.torneno.core.expr.fn.base;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformIntegerFromString;

import java.util.Set;

/**
 * Convert hex string to decimal.
 * 
 *
 */
public class Hex2Dec extends UniformIntegerFromString {
  public static final String FN_NAME = "hex2dec";
  private static final int RADIX = 16;

  /**
   * Convert a hex string to an integer. Returns 0 if the string holds no valid hex number.
   */
  @Override
  public Integer op(String item) {
    return hex2dec(item);
  }

  public static int hex2dec(String x) {
    if (x == null) {
      x = "";
    }

    int length = x.length();
    StringBuilder sb = new StringBuilder();
    boolean negative = false;
    for (int i = 0; i < length; i++) {
      char ch = x.charAt(i);
      // Only hex digits of either case are kept and every other character is skipped. "0x1F"
      // therefore keeps "01F" and parses as 31.
      if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')) {
        sb.append(ch);
      } else if (ch == '-') {
        // A '-' at any position negates the whole number, so "-1A" and "1-A" both give -26.
        negative = true;
      }
    }
    // Empty input, a lone "-" or a value beyond int range, such as nine digits like "100000000",
    // makes parseInt throw, and the result is 0.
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
