/*
 * Parses strings into BigNumber values for the big-rational type. The cast hands non-null strings
 * to castString, which first tries a strict BigDecimal parse. If that fails, it rebuilds a number
 * from the digits, the first dot and any minus sign found anywhere in the text, dropping
 * everything else.
 */
package com.torneno.core.type.bigrational;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

import java.math.BigDecimal;

public class CastString extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (null == value) {
      return (null);
    } else {
      String string = (String) value;
      return ((T) castString(string));
    }
  }

  public static BigNumber castString(String string) {
    return (castString(string, false));
  }

  /**
   * errorOnLoneDot chooses whether a NumberFormatException from parsing the salvaged text is
   * rethrown or turned into null; the one-argument overload passes false.
   */
  public static BigNumber castString(String string, boolean errorOnLoneDot) {
    final int length = string.length();
    if (0 == length) {
      return (null);
    } else {
      try {
        return (BigNumber.valueOf(new BigDecimal(string)));
      } catch (NumberFormatException nfe) {
        // Not a plain decimal; fall back to keeping only digits, the first dot and the sign
      }

      StringBuilder sb = new StringBuilder();
      boolean negative = false;
      boolean decimal = false;

      for (int idx = 0; idx < length; ++idx) {
        char ch = string.charAt(idx);
        if (ch >= '0' && ch <= '9') {
          sb.append(ch);
        } else if (ch == '.') {
          if (!decimal) {
            sb.append(ch);
            decimal = true;
          }
        } else if (ch == '-') {
          // A minus anywhere marks the result negative, so "1-2" fails the strict parse, salvages
          // "12" and returns -12; repeated minus signs do not cancel, so "--5" gives -5.
          negative = true;
        } else {
          // Ignore any other character
        }
      }

      // Empty when the text held no digit and no dot, as with "abc", which therefore casts to
      // null.
      if (0 == sb.length()) {
        return (null);
      } else {
        BigNumber number;
        try {
          number = BigNumber.valueOf(sb.toString());
        } catch (NumberFormatException nfe) {
          if (errorOnLoneDot) {
            throw nfe;
          }
          number = null;
        }

        if (null == number) {
          return (null);
        } else if (negative) {
          number = number.negate();
        }
        return number;
      }
    }
  }
}
