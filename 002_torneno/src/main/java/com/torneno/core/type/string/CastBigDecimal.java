/*
 * Renders a number as the string form of its BigRational, giving an empty string when the value or
 * its normalized form is null.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.data.BigRational;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastBigDecimal extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session s) {
    if (value == null) {
      return (T) "";
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) "";
    } else {
      // Any normalized Number other than BigRational throws ClassCastException here.
      BigRational bvalue = (BigRational) number;
      return (T)(bvalue).toString();
    }
  }
  
}
