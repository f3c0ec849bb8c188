package com.torneno.core.type.list_of_integer_key;

import com.torneno.common.AList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * Converts an array of integer-key values between list types, and returns the input array
 * unchanged whenever the two element types are compatible. When the element types are not
 * compatible, it builds a new Integer array instead.
 */
public class CastIntegerKeyList extends Cast {
  @Override
  public <T>T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null)
      return null;
    
    // Array.getLength throws IllegalArgumentException if value is not an array, and this happens
    // before any of the shortcut returns.
    int length = Array.getLength(value);
    AList target = new AList();
    
    Type toTypeOfId = to.typeOf();
    Type fromTypeOfId = from.typeOf();
    
    // The array is returned as is when the element types are equal, when either side is
    // INTEGER_KEY, or when the source element type isType the target's.
    if (toTypeOfId.equals(fromTypeOfId))
      return (T)value;
    
    if(Type.INTEGER_KEY.equals(toTypeOfId))
      return (T)value;
    
    if(Type.INTEGER_KEY.equals(fromTypeOfId))
      return (T)value;
    
    if( fromTypeOfId.isType(toTypeOfId) )
      return (T)value;
    
    for (int i = 0; i < length; i++) {
      if (Array.get(value, i) == null)
        target.add(null);
    }
    
    Integer[] toArray = (Integer[]) target.toArray(new Integer[target.size()]);
    return (T) toArray;
  }
}
