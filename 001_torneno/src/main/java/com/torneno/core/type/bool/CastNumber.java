/*
 * Maps a number to the boolean integer constants after the inherited valueOf step. Double, Float,
 * BigNumber, Complex and Fraction values are true unless Tolerance.isZero accepts their double
 * value. Timestamp and date values are true unless they report isNull, which gives null instead.
 * Null input, or a null from valueOf, also gives null.
 */
package com.torneno.core.type.bool;

import com.torneno.core.Constants;
import com.torneno.core.data.BigNumber;
import com.torneno.core.data.Complex;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.Fraction;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.type.Cast;

public class CastNumber extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    return (T) booleanOf(value);
  }

  public static Integer booleanOf(Object value) {
    final Number number;
    final boolean t;

    if (null == value) {
      return (null);
    } else if (null == (number = valueOf((Number) value))) {
      return (null);
    } else if (number instanceof Double) {
      t = !Tolerance.isZero(((Double) number).doubleValue());
    } else if (number instanceof Float) {
      t = !Tolerance.isZero(((Float) number).doubleValue());
    } else if (number instanceof BigNumber) {
      t = !Tolerance.isZero(((BigNumber) number).doubleValue());
    } else if (number instanceof Complex) {
      t = !Tolerance.isZero(((Complex) number).doubleValue());
    } else if (number instanceof Fraction) {
      t = !Tolerance.isZero(((Fraction) number).doubleValue());
    } else if (number instanceof TimestampWithTimezone) {
      if (((TimestampWithTimezone) number).isNull()) {
        return (null);
      } else {
        t = true;
      }
    } else if (number instanceof DateWithTimezone) {
      if (((DateWithTimezone) number).isNull()) {
        return (null);
      } else {
        t = true;
      }
    } else {
      // Other Number types are tested by intValue, which truncates, so a Long of 4294967296
      // reaching here would give 0 and so false.
      t = 0 != number.intValue();
    }

    return (t ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }
}
