package com.torneno.core.type.list_of_variant;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

import java.lang.reflect.Array;

/**
 * Converts an array of any values into an array of Variants built from targetType.valueOf of each
 * element's text.
 */
public class CastListOfString extends Cast {
    
  private Type targetType;
  
  public CastListOfString(Type targetType) {
    this.targetType = targetType;
  }
  
  @Override
  public <T>T cast(Type<T> to, Type from, Object value, Session session) {
    
    if (value == null)
      return null;
    
    int length = Array.getLength(value);
    Variant[] target = new Variant[length];
    
    for (int i = 0; i < length; i++) {
      // Null elements are skipped and leave a null slot.
      Object item = Array.get(value, i);
      if (item == null)
        continue;
      
      // String.valueOf accepts any element type, so an Integer 7 becomes "7" before it reaches
      // valueOf.
      target[i] = new Variant( targetType.valueOf(String.valueOf(item)));
    }
    
    return (T) target;
  }
}
