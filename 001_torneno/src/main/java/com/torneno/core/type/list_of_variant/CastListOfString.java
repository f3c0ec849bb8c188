/*
 * Converts each element of an array to its String.valueOf text and wraps the target type's value
 * for that text in a Variant, giving a Variant array of the same length.
 */
package com.torneno.core.type.list_of_variant;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastListOfString extends Cast {
  private Type targetType;

  public CastListOfString (Type targetType) {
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
      // A null element leaves its slot null instead of becoming the text "null", which
      // String.valueOf would produce.
      if (item == null) {
        continue;
      }

      target[i] = new Variant(targetType.valueOf(String.valueOf(item)));
    }
    return (T) target;
  }
}
