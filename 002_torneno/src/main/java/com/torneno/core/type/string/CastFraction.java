/*
 * Formats a Fraction as n⁄d with the sign on the numerator, or as a plain integer when the
 * denominator is 1 or -1.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.Fraction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastFraction extends Cast
{
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, com.torneno.core.expr.portable.common.Session session)
  {
    if (value == null)
      return (T)"";
    Fraction f = (Fraction)value;
    int n = f.getNumerator();
    int d = f.getDenominator();
    // Multiplying folds the denominator's sign in, e.g. 3/-1 gives "-3".
    if (d == 1 || d == -1)
      return (T)String.valueOf(n * d);
    // Moves a negative denominator's sign to the numerator, so 3/-4 prints as -3⁄4 with the
    // fraction slash character.
    if (d < 0) {
      n = -n;
      d = -d;
    }
    return (T)(String.valueOf(n) + "\u2044" + String.valueOf(d));
  }
}
