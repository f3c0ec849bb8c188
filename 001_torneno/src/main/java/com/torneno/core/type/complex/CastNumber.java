/*
 * Turns a number into a Complex with that number as the real value, passing null through as null.
 */
package com.torneno.core.type.complex;

import com.torneno.core.data.Complex;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

/**
 * Takes a number to a Complex (imaginary) number with 0 imaginary part
 */
public class CastNumber extends Cast {
  
  @Override
  public <T> T cast(Type<T> to, Type from, Object toCast, Session session){
    if (toCast == null) {
      return null;
    }
    
    // The result of valueOf is checked for null below, and a null there gives a null result.
    Number number = valueOf((Number)toCast);
    
    if (number == null) {
      return null;
    }
    
    // The number is widened to double for the real part, e.g. Integer 3 becomes 3.0.
    return (T) new Complex(number.doubleValue());
  }
  
}
