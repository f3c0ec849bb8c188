/*
 * Parses an array of strings into an Integer array of the same length by passing each element to
 * the integer type's CastString.fromString.
 */
package com.torneno.core.type.list_of_integer_key;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.integer.CastString;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastStringList extends Cast {
  @Override
  public <T>T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null)
      return null;
    
    int length = Array.getLength(value);
    Integer[] result = new Integer[length];
    for (int i = 0; i < length; i++) {
      Object item = Array.get(value, i);
      // Null elements are skipped, which leaves a null at the same index.
      if (item == null) 
        continue;
      
      // A non-String element throws ClassCastException at this cast.
      result[i] = CastString.fromString((String) item);
    }
    return (T)result;
  }
}
