/*
 * Converts a list of numbers to an Integer array of the same length. Double items are clamped to
 * plus or minus Integer.MAX_VALUE instead of overflowing, NaN leaves a null slot, and any other
 * item goes through the inherited valueOf.
 */
package com.torneno.core.type.list_of_integer_key;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastNumberList extends Cast {

  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    final int length = PortableArray.getLength(value);
    // Slots that are never assigned stay null, which is how NaN items and null valueOf results
    // show up in the output.
    final Integer[] result = new Integer[length];

    for (int i = 0; i < length; ++i) {
      final Object item = PortableArray.get(value, i);
      
      // avoid truncating a Double that is outside of the range of Integer
      if (item instanceof Double) {
        Double doubleItem = (Double)item;
        // For example, 3.0e10 becomes Integer.MAX_VALUE and -3.0e10 becomes -Integer.MAX_VALUE,
        // never Integer.MIN_VALUE.
        if (doubleItem >= (double)Integer.MAX_VALUE) {
          result[i] = Integer.MAX_VALUE;
        } else if (doubleItem <= (double)-Integer.MAX_VALUE) {
          result[i] = -Integer.MAX_VALUE;
        } else if (Double.isNaN(doubleItem)) {
          continue;
        }
        else {
          // In range, intValue truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
          Number number = (Number)item;
          final int ivalue = number.intValue();
          result[i] = ivalue;
        }
      } else {
        // A non-Double item must be a Number, or this cast throws ClassCastException.
        Number number = valueOf((Number)item);
        if (number != null) {
          result[i] = number.intValue();
        }
      }
    }
    
    return (T) result;
  }
}
