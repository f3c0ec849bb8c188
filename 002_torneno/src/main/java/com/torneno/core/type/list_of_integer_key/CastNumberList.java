/*
 * Converts an array of numbers into an Integer array of the same length, clamping Doubles to the
 * int range. Any slot that cannot be converted stays null.
 */
package com.torneno.core.type.list_of_integer_key;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastNumberList extends Cast {
  @Override
  public <T>T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null)
      return null;
    
    int length = Array.getLength(value);
    Integer[] result = new Integer[length];
    for (int i = 0; i < length; i++) {
      Object item = Array.get(value, i);
      if (item instanceof Double) {
        Double v = (Double)item;
        // A Double is clamped symmetrically: 3.0e9 becomes Integer.MAX_VALUE, and -3.0e9 becomes
        // -Integer.MAX_VALUE rather than MIN_VALUE. NaN matches no branch, so its slot stays null.
        if (v >= Integer.MAX_VALUE)
          result[i] = Integer.MAX_VALUE;
        else if (v <= -Integer.MAX_VALUE)
          result[i] = -Integer.MAX_VALUE;
        else if (!Double.isNaN(v)) {
          Number number = (Number) item;
          // intValue truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
          int ivalue = number.intValue();
          result[i] = ivalue;
        }
      } else {
        // Any other element goes through the inherited valueOf, and a null result leaves the slot
        // null. A non-Number element throws ClassCastException.
        Number number = valueOf((Number) item);
        if (number != null)
          result[i] = number.intValue();
      }
    }
    return (T)result;
  }
}
