/*
 * Rounds a Number to the nearest Integer through its double value and clamps the result to the
 * range Integer.MIN_VALUE + 1 to Integer.MAX_VALUE.
 */
package com.torneno.core.type.integer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastNumberRound extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object o, Session session)  {
    if (o == null) {
      return null;
    }

    Number val = valueOf((Number) o);
    if (val == null) {
      return null;
    }
    double value = val.doubleValue();
    // clamp to the int range, never producing Integer.MIN_VALUE
    if (value >= Integer.MAX_VALUE) {
      return (T) Integer.valueOf(Integer.MAX_VALUE);
    }
    // For example, -3.0e9 returns -2147483647 here.
    if (value <= Integer.MIN_VALUE + 1) {
      return (T) Integer.valueOf(Integer.MIN_VALUE + 1);
    }
    // Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2. NaN fails both bounds
    // checks and rounds to 0.
    int result = (int) Math.round(value);
    return (T) Integer.valueOf((result == Integer.MIN_VALUE) ? Integer.MIN_VALUE + 1 : result);
  }
}
