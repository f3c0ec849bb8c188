/*
 * Wraps one value in a one-element list of the target's element type, first casting the value to
 * that element type when its type differs.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.op.TypeCast;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastListDefault extends Cast {

  @Override
  public <T> T cast(
          Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    // A null from the null type or a list type gives null; a null of any other type goes on to the
    // cast and store steps.
    if (value == null && (Type.NULL.equals(from) || from.isListType())) {
      return null;
    }
    Type toTypeOf = to.typeOf();
    Object[] target = toTypeOf.newArray(1);
    if (!from.equals(toTypeOf)) { // cast the value to the element type
      value = TypeCast.cast(toTypeOf, from, value, session);
    }
    target[0] = toTypeOf.getStorage().storageValueOf(toTypeOf, value);
    return (T)target;
  }

}
