package com.torneno.core.type.time;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

/**
 * Like CastNumber, but takes only the fractional part of the value (times the
 * number of milliseconds in a day), instead of the integer part.
 * I.e. rounds to the nearest millisecond during the day.
 */
public class CastNumberRound extends Cast {

  private Integer NULL_VALUE, INFINITE_VALUE;

  public CastNumberRound() {
    // By default, null input yields null and infinite input yields NULL_TIME.
    this(null, NULL_TIME);
  }
  
  public CastNumberRound(Integer NULL_VALUE, Integer INFINITE_VALUE) {
    this.NULL_VALUE = NULL_VALUE;
    this.INFINITE_VALUE = INFINITE_VALUE;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) NULL_VALUE;
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) NULL_VALUE;
    }
    double v = number.doubleValue();
    // Infinities are caught here. NaN is not: NaN % 1 is NaN, and Math.round(NaN) is 0, so NaN
    // gives midnight.
    if (Double.isInfinite(v)) {
      return (T) INFINITE_VALUE;
    }
    // Only the fraction of a day counts. For example, 2.25 gives 0.25 * 86400000 = 21600000. A
    // fraction very close to 1 rounds to 86400000, and the % folds it back to 0.
    int time = (int) Math.round(8.64E07 * (v % 1)) % 86400000;
    // A negative fraction counts back from midnight. For example, -0.25 gives -21600000, which
    // becomes 64800000.
    if (time < 0) {
      time += 86400000;
    }
    return (T) Integer.valueOf(time);
  }

}
