/*
 * Parses a String into a Double. The cast method hands off to castString, which first tries
 * Double.parseDouble and, when that fails, falls back to a lenient scan. Null and empty strings
 * give null.
 */
package com.torneno.core.type.doublefp;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastString extends Cast {
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) {
    if (value == null) {
      return null;
    }
    String string = (String)value;
    return (T) CastString.castString(string);
  }

  public static Double castString(String string) {
    return castString(string, false);
  }

  /**
   * When errorOnLoneDot is true, a failed parse of the filtered text rethrows
   * NumberFormatException instead of returning null; for example "x.y" filters down to ".", which
   * cannot be parsed.
   */
  public static Double castString(String string, boolean errorOnLoneDot) {
    if (string == null) {
      return null;
    }
    if (string.length() == 0) {
      return null;
    }
    try {
      // the common case - just a double or integer
      return Double.parseDouble(string);
    } catch (NumberFormatException e) {
      // do the fancy stuff
    }

    // only digits and the first period are copied; a minus anywhere makes the result negative
    StringBuilder sb = new StringBuilder();
    int length = string.length();
    boolean negative = false;
    boolean containsDecimal = false;
    char ch;
    for (int i = 0; i < length; i++) {
      ch = string.charAt(i);
      if (ch <= '9' &&  ch >= '0') {
        sb.append(ch);
      } else if (ch == '.') {
        if (!containsDecimal) {
          sb.append(ch);
          containsDecimal = true;
        }
      } else if (ch == '-') {
        negative = true;
      }
    }

    // Text with neither a digit nor a period, such as "abc", gives null.
    if (sb.length() == 0) {
      return null;
    }

    double value;
    try {
      value = Double.parseDouble(sb.toString());
    } catch (NumberFormatException e) {
      if (errorOnLoneDot) {
        throw e;
      }
      return null;
    } // give up

    // Example: "$1,234.5-" fails the fast parse and filters to "1234.5", and the trailing minus
    // makes the result -1234.5.
    if (negative) {
      value = -value;
    }
    return value;
  }
}
