/*
 * Casts any Number to the double type through the inherited valueOfDouble helper; a null value
 * stays null.
 */
package com.torneno.core.type.doublefp;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastNumber extends Cast {
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) {
    return value == null ? null : (T) valueOfDouble((Number)value);
  }
}
