/*
 * Builds a new array of the target element type whose length equals the number of null entries in
 * the source list; non-null entries are dropped and nothing is copied, so [a, null, null] gives a
 * two-slot array.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastNullList extends Cast {
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value==null) return null;
    int length = Array.getLength(value);
    int count = 0;
    for (int i=0; i<length; i++) {
      Object item = Array.get(value, i);
      if (item==null) count++;
    }
    Type toTypeOf = to.typeOf();
    Object listOfNulls = toTypeOf.newArray(count);
    return (T)listOfNulls;
  }
}
