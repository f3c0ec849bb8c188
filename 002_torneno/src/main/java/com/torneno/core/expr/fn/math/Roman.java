/*
 * Converts an integer from 1 to 3999 into Roman numerals by splitting it greedily into counts per
 * symbol, then, unless form is negative, folding runs of four into subtractive pairs before
 * writing the counts from largest to smallest.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Converts an Arabic numeral to a text Roman numeral
 */
public class Roman extends Signature {

  /**
   * Creates a new <code>Roman</code> function
   */
  public Roman() {
    super(Type.STRING, new Type[] { Type.INTEGER, Type.INTEGER });
    setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(0)));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    int num = ((Integer) params[0].getValue()).intValue();
    int form = ((Integer) params[1].getValue()).intValue();
    // Zero and negatives give an empty string rather than an error.
    if (num < 1) {
      return Type.STRING.valueOf("");
    }
    if (num > 3999) {
      throw new FunctionException("Number exceeds maximum for ROMAN (3999).");
    }
    int m, cm, d, cd, c, xc, l, xl, x, ix, v, iv, i;
    // Each division takes one symbol's count and passes the remainder on, so c, x and i never
    // exceed 4 and d, l and v never exceed 1.
    m = num / 1000;
    num %= 1000;
    cm = 0;
    d = num / 500;
    num %= 500;
    cd = 0;
    c = num / 100;
    num %= 100;
    xc = 0;
    l = num / 50;
    num %= 50;
    xl = 0;
    x = num / 10;
    num %= 10;
    ix = 0;
    v = num / 5;
    num %= 5;
    iv = 0;
    i = num;

    // Any non-negative form gives the same subtractive output; a negative form stays additive, so
    // 4 becomes IIII.
    if (form >= 0) {
      // Four with the half symbol present makes nine of that place: for 1994, D plus CCCC becomes
      // CM, L plus XXXX becomes XC and IIII becomes IV, giving MCMXCIV.
      if (c == 4 && d > 0) {
        cm = 1;
        --d;
        c = 0;
      }
      if (c == 9) {
        cm = 1;
        c = 0;
      }
      if (c == 4) {
        cd = 1;
        c = 0;
      }
      if (x == 4 && l != 0) {
        xc = 1;
        --l;
        x = 0;
      }
      if (x == 9) {
        xc = 1;
        x = 0;
      }
      if (x == 4) {
        xl = 1;
        x = 0;
      }
      if (i == 4 && v != 0) {
        ix = 1;
        --v;
        i = 0;
      }
      if (i == 9) {
        ix = 1;
        i = 0;
      }
      if (i == 4) {
        iv = 1;
        i = 0;
      }
    }
    StringBuilder sb = new StringBuilder();
    apply(sb, m, "M");
    apply(sb, cm, "CM");
    apply(sb, d, "D");
    apply(sb, cd, "CD");
    apply(sb, c, "C");
    apply(sb, xc, "XC");
    apply(sb, l, "L");
    apply(sb, xl, "XL");
    apply(sb, x, "X");
    apply(sb, ix, "IX");
    apply(sb, v, "V");
    apply(sb, iv, "IV");
    apply(sb, i, "I");
    return Type.STRING.valueOf(sb.toString());
  }

  /**
   * Appends text count times, so a zero count adds nothing.
   */
  private void apply(StringBuilder sb, int count, String text) {
    for (int i = 0; i < count; i++) {
      sb.append(text);
    }
  }
}
