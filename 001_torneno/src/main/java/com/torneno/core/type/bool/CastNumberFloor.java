/*
 * Maps a number to the boolean integer constants like the plain number cast, but applies
 * Tolerance.floor to the double value before the zero test. Date and timestamp values are true
 * unless they report isNull, in which case the result is null. Null input or a null from the
 * inherited valueOf also yields null.
 */
package com.torneno.core.type.bool;

import com.torneno.core.Constants;
import com.torneno.core.data.Complex;
import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.data.Fraction;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.Tolerance;
import com.torneno.core.type.Cast;

public class CastNumberFloor extends Cast {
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
      t = !Tolerance.isZero(Tolerance.floor(((Double) number).doubleValue()));
    } else if (number instanceof Float) {
      t = !Tolerance.isZero(Tolerance.floor(((Float) number).doubleValue()));
    } else if (number instanceof Complex) {
      t = !Tolerance.isZero(Tolerance.floor(((Complex) number).doubleValue()));
    } else if (number instanceof Fraction) {
      t = !Tolerance.isZero(Tolerance.floor(((Fraction) number).doubleValue()));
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
      // BigNumber has no branch of its own and lands here with every other remaining type: it is
      // floored from doubleValue and compared with exactly 0, not through Tolerance.isZero.
      t = 0 != Tolerance.floor(number.doubleValue());
    }

    return (t ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }
}
