package com.torneno.core.type.integer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

/**
 * Casts Strings to Integers with a lenient decimal parser instead of
 * {@link Integer#parseInt(String)}.
 */
public class CastString extends Cast {
  private static final int RADIX = 10;
  /**
   * Digits are accumulated as a negative number, so both limits are negative: -2147483647 for
   * positive results, -2147483648 for negative ones.
   */
  private static final int POSITIVE_LIMIT = -Integer.MAX_VALUE;
  private static final int NEGATIVE_LIMIT = Integer.MIN_VALUE;
  /**
   * Largest magnitude allowed before multiplying by ten; both work out to -214748364.
   */
  private static final int POSITIVE_MIN = POSITIVE_LIMIT / RADIX;
  private static final int NEGATIVE_MIN = NEGATIVE_LIMIT / RADIX;

  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session) {
    return (T) fromString((String) o);
  }

  /**
   * Parses the {@link String} argument as a signed integer in the radix 10.
   * A '-' anywhere marks the number as negative, parsing stops at the first
   * '.', and all other non-digit characters are skipped. Values out of range
   * are clamped.
   *
   * @param s the {@code String} containing the number to be parsed
   * @return the {@code Integer} object holding the value represented by the
   * {@code String} argument, or {@code null} if it is null, empty or has no digits
   * @see java.lang.Integer#parseInt(String)
   */
  public static Integer fromString(String s) {
    if (s == null || s.length() == 0) {
      return null;
    } else {
      int len = s.length();
      int result = 0;
      boolean isNegated = false;
      int charCount = 0;

      // Positive limits apply until a '-' is seen.
      int min, multiminValue;
      multiminValue = POSITIVE_MIN;
      min = POSITIVE_LIMIT;

      boolean readDecimal = false;

      for (int i = 0; i < len; ) {
        char ch = s.charAt(i++);
        switch (ch) {
          // A '-' anywhere negates the whole number, e.g. "12-3" gives -123.
          case '-':
            isNegated = true;
            min = NEGATIVE_LIMIT;
            multiminValue = NEGATIVE_MIN;
            continue;

          case '0':
          case '1':
          case '2':
          case '3':
          case '4':
          case '5':
          case '6':
          case '7':
          case '8':
          case '9':
            charCount++;

            if (result < multiminValue) {
              // On overflow a negative number clamps to -2147483647, so "-2147483649" gives that,
              // while "-2147483648" parses exactly.
              return (isNegated) ? POSITIVE_LIMIT : Integer.MAX_VALUE;
            }
            result *= RADIX;

            int digit = ch - '0';
            // Checked before subtracting so result never passes min; "2147483648" stops here and
            // returns Integer.MAX_VALUE.
            if (result < min + digit) {
              return (isNegated) ? POSITIVE_LIMIT : Integer.MAX_VALUE;
            }
            result -= digit;
            continue;

          // Digits after the first '.' are ignored, so "3.9" gives 3.
          case '.':
            readDecimal = true;
            break;

          default:
            // other characters are skipped
        } // end switch statement

        if (readDecimal) {
          break;
        }
      }

      // No digits before a '.' gives null, e.g. "abc", "-" or ".5".
      return charCount == 0 ? null : ((isNegated) ? result : -result);
    }
  }
}
