/*
 * Parses a string as a fraction. Text before and after a slash becomes the numerator and the
 * denominator; text without a slash becomes a whole number over 1. halfFromCharString parses each
 * part: it maps INF, -INF and NaN to special int values, tries Integer.parseInt, and otherwise
 * keeps only the digits before the first period.
 */
package com.torneno.core.type.fraction;

import com.torneno.core.data.Fraction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastString extends Cast {

  /**
   * These match case-sensitively through equals, so "inf" or "nan" fall through to the lenient
   * scan and give 0.
   */
  private static final String INF = "INF";
  private static final String NINF = "-INF";
  private static final String NAN = "NaN";

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) {
    if (value == null) {
      return null;
    }
    final String string = String.valueOf(value);
    int slash = string.indexOf('/');
    if (slash >= 0) {
      // Only the first slash splits the string: " 3 / 4 " gives 3 and 4, while "1/2/3" gives a
      // denominator of 23 once the scan drops the second slash.
      final int num = halfFromCharString(string.substring(0, slash).trim());
      final int den = halfFromCharString(string.substring(slash + 1).trim());
      return (T) new Fraction(num, den);
    }
    // The string is not trimmed here, so parseInt rejects " 5 ", but the scan then strips the
    // spaces and returns 5.
    return (T) new Fraction(halfFromCharString(string), 1);
  }

  private static final int halfFromCharString(String text) {
    if (INF.equals(text)) {
      return Integer.MAX_VALUE;
    }
    if (NINF.equals(text)) {
      return -Integer.MAX_VALUE;
    }
    if (NAN.equals(text)) {
      return Integer.MIN_VALUE;
    }
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      // do the fancy stuff
    }

    StringBuilder sb = new StringBuilder();
    char ch;
    boolean negative = false;
    for (int i = 0; i < text.length(); i++) {
      ch = text.charAt(i);
      // if there is a decimal, stop. it's irrelevant
      if (ch == '.') {
        break;
      }
      // A minus anywhere before the period negates the result; for example "12-3.9" gives -123.
      if (ch == '-') {
        negative = true;
      }
      if (ch <= '9' &&  ch >= '0') {
        sb.append(ch);
      }
    }

    int n;
    try {
      n = Integer.parseInt(sb.toString());
    } catch (NumberFormatException nfe) {
      // When no digits remain, or the digits overflow an int, the result is 0.
      n = 0;
    }
    return negative ? -n : n;
  }
}
