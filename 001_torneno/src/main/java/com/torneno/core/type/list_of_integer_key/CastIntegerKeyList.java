/*
 * Casts a list to an integer-key list, returning the input array itself when the source and target
 * element types match, when either element type is the integer-key type, or when the source
 * element type counts as the target element type through isType.
 */
package com.torneno.core.type.list_of_integer_key;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;

public class CastIntegerKeyList extends Cast {

  /**
   * Any one of these type checks is enough to hand back the same array object, not a copy.
   */
  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    // The length is read before the type checks, so PortableArray must accept the value even when
    // one of the early returns is taken.
    final int length = PortableArray.getLength(value);
    final ArrayList<Integer> target = new ArrayList<Integer>();

    Type toTypeOfId = to.typeOf();
    Type fromTypeOfId = from.typeOf();
    // if they have the same type return the value
    if (toTypeOfId.equals(fromTypeOfId)) {
      return (T) value;
    } else if (Type.INTEGER_KEY.equals(toTypeOfId)) {
      return (T) value;
    } else if (Type.INTEGER_KEY.equals(fromTypeOfId)) {
      return (T) value;
    } else if (fromTypeOfId.isType(toTypeOfId)) {
      return (T) value;
    }

    for (int i = 0; i < length; ++i) {
      final Object o = PortableArray.get(value, i);
      if (o == null) {
        target.add(null);
      }
    }

    final Integer[] toArray = target.toArray(new Integer[target.size()]);
    return (T) toArray;
  }
}
