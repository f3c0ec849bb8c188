/*
 * Writes a positive integer up to 3999 as a Roman numeral string. op first splits the number
 * greedily into counts of M, D, C, L, X, V and I. Unless the form argument is negative, it then
 * folds runs of four into subtractive pairs, and finally appends each symbol its count of times in
 * descending value order.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Roman extends PublicSignature {
  public static final String FN_NAME = "roman";

  public Roman() {
    super(Type.STRING, Type.INTEGER, Type.INTEGER);
    // form defaults to 0, so roman(n) gives the subtractive style; any negative form keeps
    // additive runs such as IIII for 4.
    setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(0)));
  }

  @Override
  protected Value op(final boolean[] nullAllowed, final Value[] parameters) {
    int num = (Integer)parameters[0].getValue();
    int form = (Integer)parameters[1].getValue();

    // Zero and negative numbers give an empty string rather than an error.
    if (num < 1) {
      return Type.STRING.valueOf("");
    } else if (num > 3999) {
      throw new FunctionException("Number exceeds maximum for ROMAN (3999).");
    }

    int m = num / 1000;
    num %= 1000;
    int d = num / 500;
    num %= 500;
    int c = num / 100;
    num %= 100;
    int l = num / 50;
    num %= 50;
    int x = num / 10;
    num %= 10;
    int v = num / 5;
    num %= 5;
    int i = num;

    int cm = 0;
    int cd = 0;
    int xc = 0;
    int xl = 0;
    int ix = 0;
    int iv = 0;

    if (form >= 0) {
      // A D followed by four Cs stands for 900 and becomes CM, and four Cs alone stand for 400 and
      // become CD. As a worked case, 1994 splits into M, D, CCCC, L, XXXX, IIII and comes out as
      // MCMXCIV.
      if (c == 4 && d > 0) {
        cm = 1;
        d--;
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
        l--;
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
        v--;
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

  private void apply(final StringBuilder sb, final int count, final String text) {
    for (int i = 0; i < count; i++) {
      sb.append(text);
    }
  }
}
