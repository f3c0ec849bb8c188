/*
 * Casts a rational number to its string form.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastBigRational extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) "";
    }
    // Both a null value and a number that valueOf maps to null give an empty string. Any other
    // result must be a BigRational.
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) "";
    }
    BigRational bvalue = (BigRational) number;
    return (T) bvalue.toString();
  }
}
