/*
 * Casts through Data to the fixed target type from construction and turns an InvalidTypeException
 * into a null result instead of an error. A vector is cast in one call on only its non-null
 * entries, and the results are scattered back to their original positions. A failure anywhere in
 * the vector makes the whole result null, not just the failing item.
 */
package com.torneno.core.type.common;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastToOrNull extends Cast {
  private Type targetType;

  public CastToOrNull(Type targetType) {
    this.targetType = targetType;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return null;
    }

    try {
      return (T)Data.cast(targetType, from, value, session);
    } catch (InvalidTypeException ite) {
      return null;
    }
  }

  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    if (listValue == null) {
      return null;
    }

    try {
      // The input must be an object array; a primitive array fails here with ClassCastException,
      // which is not caught.
      Object[] source = (Object[])listValue;
      int length = source.length;

      // Exclude null values from the cast
      boolean[] include = new boolean[length];
      int count = 0;
      for (int i = 0; i < length; i++) {
        if (source[i] != null) {
          include[i] = true;
          count++;
        }
      }

      // Create contiguous subarray of valid values
      Object[] pass = (Object[])Array.newInstance(listValue.getClass().getComponentType() , count);
      count = 0;
      for (int i = 0; i < length; i++) {
        if (include[i]) {
          pass[count] = source[i];
          count++;
        }
      }

      // Execute cast against subarray
      Object[] result = (Object[])Data.castVector(targetType, from, pass, session);

      // Build return value, preserving nulls
      Object[] target = to.newArray(length);
      // For example, [a, null, b] gives include [true, false, true], pass [a, b] and result [A,
      // B], so target becomes [A, slot 1 left as allocated, B].
      count = 0;
      if (result != null) {
        for (int i = 0; i < length; i++) {
          if (include[i]) {
            target[i] = result[count];
            count++;
          }
        }
      }
      return (T[])target;
    } catch (InvalidTypeException ite) {
      return null;
    }
  }

  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    if (listValue == null) {
      return null;
    }
    // Calls this class's castVector with targetType as the element type, so the array comes from
    // targetType.newArray rather than from the caller's to.
    return (T[])castVector(targetType, from, listValue, session);
  }
}
