/*
 * Converts an array of numbers into an array of Variant, each wrapping the target type's value for
 * the element's int form; a null input array yields null.
 */
package com.torneno.core.type.list_of_variant;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastListOfNumber extends Cast {
  private Type targetType;

  public CastListOfNumber (Type targetType) {
    this.targetType = targetType;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }

    int length = PortableArray.getLength(value);
    Variant[] target = new Variant[length];

    for (int i = 0; i < length; i++) {
      Object item = PortableArray.get(value, i);
      // A null element, or one whose valueOf result is null, leaves its slot null instead of
      // shifting later entries, so the output keeps the input's length and positions.
      if (item == null) {
        continue;
      }

      Number number = valueOf((Number) item);
      if (number != null) {
        // intValue truncates, so a Double 2.9 becomes 2.
        target[i] = new Variant(targetType.valueOf(number.intValue()));
      }
    }
    return (T) target;
  }
}
