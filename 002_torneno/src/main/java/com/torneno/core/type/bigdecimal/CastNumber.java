package com.torneno.core.type.bigdecimal;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.data.BigRational;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

/**
 * Casts a single number to BigRational; inputs that do not convert become null rather than
 * throwing.
 */
public class CastNumber extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session s) {
    return (T) valueOfBigDecimal(value);
  }

  /**
   * Returns a BigRational corresponding to value.  If value == null, return null.
   * If the normalized number is of some type other than BigRational, Integer or Double, return null.
   * Note in particular that double NaN values map to null.  If
   * value == Integer.MIN_VALUE, return null.
   * @param value an instance of BigRational, Integer or Double
   * @throws ClassCastException if value is not a Number
   */
  public static BigRational valueOfBigDecimal(Object value) {
    if (value == null) {
      return null;
    }
    // A non-Number value throws ClassCastException here.
    Number number = valueOf((Number) value);
    if(number instanceof BigRational) {
      return (BigRational)number;
    }else if(number instanceof Double) {
      double dvalue =number.doubleValue();
      if (Double.isNaN(dvalue)) {
        return null;
      } else {
        return BigRational.valueOf(dvalue);
      }
    } else if(number instanceof Integer) {
      int ivalue = number.intValue();
      // Integer.MIN_VALUE maps to null, the same as a NaN double.
      if (Integer.MIN_VALUE == ivalue) {
        return null;
      } else {
        return BigRational.valueOf(ivalue);
      }
    }else{
      // Any other Number type, including Long, yields null.
      return null;
    }
  }

}
