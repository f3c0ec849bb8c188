/*
 * Turns an array of numbers into an array of Variant values, each wrapping the union type's value
 * built from the element's int form. Double elements are clamped into the int range first, and a
 * null number is passed on as null.
 */
package com.torneno.core.type.list_of_union;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastNumber extends Cast {
  private Type unionType;

  public CastNumber (Type unionTypeId) {
    unionType = unionTypeId;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }

    int length = PortableArray.getLength(value);
    Variant[] variant = new Variant[length];
    for (int i = 0; i < length; i++) {
      Number number = valueOf((Number) PortableArray.get(value, i));
      if (number instanceof Double) {
        double v = number.doubleValue();
        // Clamping stops out-of-range doubles from wrapping around: -3.0e9 gives Integer.MIN_VALUE
        // + 1 and 5.0e9 gives Integer.MAX_VALUE, while 2.7 falls through and truncates to 2.
        if (v <= Integer.MIN_VALUE + 1) {
          variant[i] = new Variant(unionType.valueOf(Integer.MIN_VALUE + 1));
        } else if (v >= Integer.MAX_VALUE) {
          variant[i] = new Variant(unionType.valueOf(Integer.MAX_VALUE));
        } else {
          variant[i] = new Variant(unionType.valueOf(number.intValue()));
        }
      } else {
        variant[i] = new Variant(unionType.valueOf(number == null ? null : number.intValue()));
      }
    }
    return (T) variant;
  }
}
