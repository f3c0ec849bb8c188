package com.torneno.core.type.time;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * Casts a value into a list of one item. A null list (or a null of type NULL)
 * stays null. A value that casts to null is stored in the list as NULL_VALUE,
 * which defaults to Integer.MIN_VALUE.
 */
public class CastListDefault extends Cast {
  
  private Integer NULL_VALUE;
  
  /**
   * Uses Integer.MIN_VALUE as the default
   */
  public CastListDefault() {
    this(Integer.MIN_VALUE);
  }

  public CastListDefault(Integer NULL_VALUE) {
    this.NULL_VALUE = NULL_VALUE;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    // A null list, or a null whose type is NULL, stays null rather than becoming a one-item list.
    // A null scalar of any other type still goes through the cast below.
    if (value == null && (Type.NULL.equals(from) || from.isListType()) ) {
      return null;
    }
    Type toTypeOf = to.typeOf();
    // Always a one-element array of the element type of the target list.
    Object target = toTypeOf.newArray(1);
    // When the source already has the element type, the value is stored as is, without a cast or
    // NULL_VALUE substitution.
    if (!from.equals(toTypeOf)) {
      value = Data.cast(toTypeOf, from, value, session);
      if (value == null) {
        value = NULL_VALUE;
      }
    }
    Array.set(target, 0, value);
    return (T) target;
  }

}
