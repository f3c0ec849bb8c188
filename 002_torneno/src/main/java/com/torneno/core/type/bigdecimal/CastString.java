/*
 * Converts a string to a BigRational. Strict BigDecimal parsing is tried first, and if it fails, a
 * lenient pass keeps only digits, the first dot and any minus sign. Empty input gives null, and
 * cast passes null through.
 */
package com.torneno.core.type.bigdecimal;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.data.BigRational;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import java.math.BigDecimal;

public class CastString extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session s) {
    if (value == null) {
      return null;
    }
    String string = (String) value;
    return (T) castString(string);
  }

  public static BigRational castString(String string) {
    // Lenient form: a string whose kept characters do not form a number yields null instead of
    // throwing.
    return castString(string, false);
  }

  /**
   * Throws <code>NumberFormatException</code> if the digits and dots
   * extracted from <code>string</code> do not form a number (for example
   * a lone dot) and <code>errorOnLoneDot</code> is <code>true</code>.
   */
  public static BigRational castString(String string, boolean errorOnLoneDot) {
    if (string.length() == 0) {
      return null;
    }
    try {
      // Strings BigDecimal accepts, such as "-1.5e3", return here and never see the lenient rules
      // below.
      return BigRational.valueOf(new BigDecimal(string));
    } catch (NumberFormatException e) {
      // ok, a fuller method
    }
    StringBuilder sb = new StringBuilder();
    int length = string.length();
    boolean minus = false;
    boolean seenDot = false;
    // Every other character is dropped, and dots after the first are skipped; for example
    // "$1,2.3.4" keeps "12.34".
    for (int i=0; i<length; i++) {
      char c = string.charAt(i);
      if (c >= '0' && c <= '9') {
        sb.append(c);
      } else if (c == '.') {
        if (!seenDot) {
          sb.append(c);
          seenDot = true;
        }
      } else if (c == '-') {
        // A minus anywhere, however many times it appears, negates the result once, so "5-" and
        // "--5" both give -5.
        minus = true;
      }
    }
    // no digits or dots
    if (sb.length() == 0) {
      return null;
    }
    BigRational number;
    try {
      // Only a lone dot, as left by "." or "a.b", can fail here, since sb holds digits and at most
      // one dot.
      number = new com.torneno.core.data.BigRational(new BigDecimal(sb.toString()));
    } catch (NumberFormatException e) {
      if (errorOnLoneDot) {
        throw e;
      } else {
        return null;
      }
    }
    if (minus) {
      number = number.negate();
    }
    return number;
  }

}
