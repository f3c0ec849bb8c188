/*
 * Casts to a fixed target type but turns conversion failures into null instead of throwing. cast
 * tries one value. castVector packs the non-null elements of an object array into a smaller array,
 * casts it in one call to Data.castVector, then spreads the results back to their original
 * positions in a new array, leaving null slots empty. castBulk routes through castVector with the
 * fixed target type.
 */
package com.torneno.core.type.common;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.storage.Storage;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Returns the result of casting to a specific target, otherwise null
 */
public class CastToOrNull extends Cast {
  
  /**
   * Type passed to Data as the destination; in castVector, to only sets the type of the returned
   * array.
   */
  private Type targetType;
  
  public CastToOrNull(Type targetType) {
    this.targetType = targetType;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }
    try {
      return (T)Data.cast(targetType, from, value, session);
    } catch (InvalidTypeException e) {
      return null;
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    if (listValue == null) {
      return null;
    }
    
    try {
      // The list is expected to be an Object array; only that layout is handled by this path.
      Object[] source = (Object[])listValue;
      int length = source.length;
      
      // cast only the non-null items, then spread the results back
      boolean[] include = new boolean[length];
      int count = 0;
      for (int i = 0; i < length; i++) {
        if (source[i] != null) {
          include[i] = true;
          count++;
        }
      }
      
      // The packed array takes the element storage of the source: the component storage for a list
      // type, otherwise the storage itself.
      Storage storage = from.getStorage();
      Object[] pass = storage.isList() ?
        storage.getComponentStorage().newArray(count) :
        storage.newArray(count);
      
      count = 0;
      for (int i = 0; i < length; i++) {
        if (include[i]) {
          pass[count] = source[i];
          count++;
        }
      }
      
      // Example: [a, null, b] packs to [a, b]; r[0] and r[1] then go back to slots 0 and 2, and
      // slot 1 stays as created by to.newArray.
      Object[] r = (Object[])Data.castVector(targetType, from, pass, session);
      T[] target = to.newArray(length);
      
      count = 0;
      // A null result from Data leaves the target array as created.
      if (r != null) {
        for (int i = 0; i < length; i++) {
          if(include[i]) {
            target[i] = (T)r[count];
            count++;
          }
        }
      }
      return target;

    } catch (InvalidTypeException e) {
      return null;
    }
    
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    if (listValue == null) {
      return null;
    }
    // castVector is given targetType in place of to, so the array comes from targetType.newArray.
    return (T[])castVector(targetType, from, listValue, session);
  }
  
}
