package com.torneno.core.type.fraction;

import com.torneno.core.data.Fraction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastNumber extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }

    // Avoid NAN_OBJECT etc here. It is more robust to read long to integer
    Number number = valueOf((Number) value);
    if (number == null) {
      // quite possibly due to NAN_OBJECT etc being present.
      return null;
    }
    // intValue drops any fractional part, so the result is always a whole number over 1.
    return (T) new Fraction(number.intValue());
  }
}
