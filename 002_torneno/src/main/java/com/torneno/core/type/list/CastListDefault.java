/*
 * Wraps a single value into a one-element list of the target element type, first converting it
 * with TypeCast.cast when the source type differs from that element type.
 */
package com.torneno.core.type.list;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.op.TypeCast;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastListDefault extends Cast {
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {

    // A null that comes from the null type or from a list stays null; a null of any other source
    // type still goes on to be wrapped.
    if (value == null && (Type.NULL.equals(from) || from.isListType())) {
      return null;
    }

    Type toTypeOf = to.typeOf();

    // Create a list of new type
    Object target = toTypeOf.newArray(1);

    // Convert the value to the new list type
    if(!from.equals(toTypeOf)){
      value = TypeCast.cast(toTypeOf, from, value, session);
    }

    // Set only one value
    if(target instanceof Object[]){
      Object[] targetArray = (Object[])target;
      targetArray[0] = value;
      return (T) targetArray;
    } else {
      Array.set(target, 0, value);
      return (T) target;
    }
  }
}
