/*
 * Casts a list to a list of the target's element type with one null per null source item, dropping
 * non-null items, so the result length is the null count.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastNullList extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return null;
    }
    int length = PortableArray.getLength(value);
    // For example, [null, 3, null] counts 2 and yields a two-element list of nulls.
    int count = 0;
    for (int i = 0; i < length; i++) {
      Object item = PortableArray.get(value, i);
      if (item == null) {
        count++;
      }
    }
    Type toTypeOf = to.typeOf();
    // all elements of a new array are initially null
    Object[] listOfNulls = toTypeOf.newArray(count);
    return (T)listOfNulls;
  }

}
