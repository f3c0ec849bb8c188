/*
 * Maps every input to one fixed value given at construction, using the source value and types only
 * to size arrays. cast returns the literal even for a null input. castVector and castBulk return
 * null for a null list, and otherwise a new target-type array of the input's length with every
 * slot set to the literal.
 */
package com.torneno.core.type.common;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

/**
 * Casts any value to a fixed literal
 */
public class CastLiteral extends Cast {
  
  /**
   * Value handed back for every input and every list slot.
   */
  private Object literal;
  
  public CastLiteral(Object literal) {
    this.literal = literal;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    // Unlike the list methods, a null input still gives the literal.
    return (T) literal;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] castVector(Type<T> to, Type from, Object listValue, Session session) {
    if (listValue == null) {
      return null;
    }
    
    int length = PortableArray.getLength(listValue);
    // A null literal returns the freshly made array without the fill loop.
    if (literal == null) {
      return to.newArray(length);
    }
    
    T[] result = to.newArray(length);
    // Each slot gets the same literal object, so e.g. a list of length 3 yields three references
    // to one value.
    for (int i = 0; i < length; i++) {
      result[i] = (T)literal;
    }
    return result;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <T> T[] castBulk(Type<T> to, Type from, Object listValue, Session session) {
    if (listValue == null) {
      return null;
    }
    
    int length = PortableArray.getLength(listValue);
    if (literal == null) {
      return to.newArray(length);
    }
    
    T[] result = to.newArray(length);
    for (int i = 0; i < length; i++) {
      result[i] = (T)literal;
    }
    return result;
  }
  
}
