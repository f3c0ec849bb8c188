/*
 * Rounds a number to the nearest Integer, clamping to the symmetric range -Integer.MAX_VALUE to
 * Integer.MAX_VALUE.
 */
package com.torneno.core.type.integer;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastNumberRound extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) return null;
    Number n = valueOf((Number)value);
    if (n == null) return null;
    double v = n.doubleValue();
    // Clamping before Math.round keeps large doubles from overflowing the int cast; e.g. 3e9
    // returns 2147483647. NaN passes both checks and rounds to 0.
    if (v >= (double)Integer.MAX_VALUE) return (T)Integer.valueOf(Integer.MAX_VALUE);
    if (v <= -(double)Integer.MAX_VALUE) return (T)Integer.valueOf(-Integer.MAX_VALUE);

    int intValue = (int) Math.round(v);
    return (T) Integer.valueOf(intValue==Integer.MIN_VALUE?-Integer.MAX_VALUE:intValue);
  }
}
