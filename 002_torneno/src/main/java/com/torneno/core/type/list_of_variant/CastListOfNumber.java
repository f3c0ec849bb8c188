package com.torneno.core.type.list_of_variant;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

/**
 * Converts an array of numbers into an array of Variants built from targetType.valueOf of each
 * element's int value.
 */
public class CastListOfNumber extends Cast {
    
  /**
   * The type used to build every element.
   */
  private Type targetType;
  
  public CastListOfNumber(Type targetType) {
    this.targetType = targetType;
  }
  
  @Override
  public <T>T cast(Type<T> to, Type from, Object value, Session session) {
    
    if (value == null)
      return null;
    
    int length = Array.getLength(value);
    Variant[] target = new Variant[length];
    
    for (int i = 0; i < length; i++) {
      Object item = Array.get(value, i);
      // Null elements and null valueOf results both leave a null Variant at that index.
      if (item == null) 
        continue;
      
      Number number = valueOf((Number)item);
      if (number != null) {
        // intValue truncates any fraction, so 3.9 becomes 3.
        target[i] = new Variant(targetType.valueOf(number.intValue()));
      }
    }
    
    return (T) target;
  }
}
