/*
 * Rejects every conversion with a TypeCastException, except for empty input: Java null, the source
 * type's null marker or an empty string maps to a configured null value. cast checks a single
 * value. castVector and castBulk apply the same test to each element, fill a new array of the
 * target type with the null value, and fail on the first element that is not empty.
 */
package com.torneno.core.type.common;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeCastException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Throws an invalid cast exception, except for null to null
 */
public class CastInvalid extends Cast {
  
  /**
   * Message tag given to TypeCastException when no error code is used.
   */
  public static final String ERROR = "CastInvalid";
  
  /**
   * Value returned for empty input; each constructor sets either this or an error code, never
   * both.
   */
  private final Object NULL;
  
  private final ErrorCode errorCode;
  
  public CastInvalid() {
    // The cast to Object selects the substitute constructor; an uncast null would go to the more
    // specific ErrorCode constructor.
    this((Object)null);
  }
  
  public CastInvalid(ErrorCode errorCode) {
    this.NULL = null;
    this.errorCode = errorCode;
  }
  
  public CastInvalid(Object NULL) {
    this.NULL = NULL;
    this.errorCode = null;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T)NULL;
    }
    
    if (from.isNull(value)) {
      return (T)NULL;
    }
    
    // An empty string counts as empty input, so it casts to the null value instead of failing.
    if ("".equals(value)) {
      return (T)NULL;
    }
    
    // A configured error code takes precedence over the generic ERROR tag for single values.
    if (errorCode != null) {
      throw new TypeCastException(errorCode, to, from);
    }
    
    throw new TypeCastException(to, from, ERROR);
  }
  
  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    if (listValue == null) {
      return null;
    }
    
    int length = PortableArray.getLength(listValue);
    T[] newArray = to.newArray(length);
    for (int i = 0; i < length; i++) {
      Object item = PortableArray.get(listValue, i);
      // Each element is checked before its slot is filled, so e.g. [null, "", "x"] fills two slots
      // and then throws on "x", discarding the partial array.
      if (!from.isNull(item) && !"".equals(item)) {
        throw new TypeCastException(to, from, ERROR);
      }
      newArray[i] = (T)NULL;
    }
    
    return newArray;
  }
  
  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    if (listValue == null) {
      return null;
    }
    
    int length = PortableArray.getLength(listValue);
    T[] newArray = to.newArray(length);
    for (int i = 0; i < length; i++) {
      Object item = PortableArray.get(listValue, i);
      // Same per-element rule as castVector: only null markers and empty strings are accepted.
      if (!from.isNull(item) && !"".equals(item)) {
        throw new TypeCastException(to, from, ERROR);
      }
      newArray[i] = (T)NULL;
    }
    
    return newArray;
  }
  
}
