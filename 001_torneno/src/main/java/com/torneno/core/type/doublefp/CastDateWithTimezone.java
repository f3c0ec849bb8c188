/*
 * Converts a DateWithTimezone to a Double through its doubleValue(), boxing the result and
 * returning it unchecked as T.
 */
package com.torneno.core.type.doublefp;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastDateWithTimezone extends Cast {
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) {
    // A null value maps to NaN instead of null, so the caller still gets a double.
    if (value == null) {
      return (T) Double.valueOf(Double.NaN);
    }
    DateWithTimezone v = (DateWithTimezone)value;
    return (T) Double.valueOf(v.doubleValue());
  }
}
