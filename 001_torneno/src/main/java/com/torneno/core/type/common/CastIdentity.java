/*
 * Passes values through unchanged, replacing nulls with a substitute chosen at construction, and
 * offers the validate and validateVector hooks that subclasses can override to check or rewrite
 * results. cast handles one value. castVector writes into the given list, except that a primitive
 * double or int array is first copied into a boxed array. castBulk always writes into the given
 * list, and it does nothing when no substitute is set.
 */
package com.torneno.core.type.common;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Will likely be subclassed - default is identity cast.
 */
public class CastIdentity extends Cast {
  
  /**
   * Value returned in place of null inputs and null elements; null by default.
   */
  private final Object NULL;
  
  public CastIdentity() {
    this(null);
  }
  
  public CastIdentity(Object NULL) {
    this.NULL = NULL;
  }
  
  protected Object validate(Object value) {
    return value;
  }
  
  protected Object validateVector(Object listValue) {
    return listValue;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T)NULL;
    }
    
    return (T)validate(value);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    // With the default null substitute, a null list returns here; the next check covers a null
    // list when a substitute is set.
    if (NULL == listValue) {
      return (T[])listValue;
    }
    
    if (listValue == null) {
      return null;
    }
    
    Object target = listValue;
    int length = PortableArray.getLength(listValue);
    
    Class listValueClass = listValue.getClass();
    // Primitive arrays cannot hold null or a boxed substitute, so double[] and int[] are copied
    // into Double[] and Integer[] of the same length; any other array is updated in place.
    if (listValueClass == double[].class) {
      target = new Double[length];
    }
    else if (listValueClass == int[].class) {
      target = new Integer[length];
    }

    for (int i = 0; i < length; i++) {
      Object item = PortableArray.get(listValue, i);
      // Both Java null and the source type's null marker become the substitute, e.g. with a
      // substitute of 0.0 a Double list [1.5, null] becomes [1.5, 0.0].
      if (item == null || from.isNull(item)) {
        PortableArray.set(target, i, NULL);
      }
      else {
        PortableArray.set(target, i, item);
      }
    }
    
    return (T[])validateVector(target);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    
    // Without a substitute there is nothing to rewrite, so the list is returned as is and
    // validateVector is not called.
    if (NULL == null) {
      return (T[])listValue;
    }
    
    if (listValue == null) {
      return null;
    }
    
    int length = PortableArray.getLength(listValue);
    for (int i = 0; i < length; i++) {
      Object item = PortableArray.get(listValue, i);
      if (item == null || from.isNull(item)) {
        // Unlike castVector, writes go straight into the passed array, with no boxed copy.
        PortableArray.set(listValue, i, NULL);
      }
    }
    
    return (T[])validateVector(listValue);
  }
  
}
