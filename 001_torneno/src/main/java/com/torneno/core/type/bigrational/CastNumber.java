/*
 * Converts a numeric value to a BigNumber for casts into the big-rational type, after passing it
 * through the inherited valueOf; only BigNumber, Double and Integer results are accepted, and
 * every other result gives null.
 */
package com.torneno.core.type.bigrational;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastNumber extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    return (T) valueOfBigRational(value);
  }

  public static BigNumber valueOfBigRational(Object value) {
    if (null == value) {
      return (null);
    } else {
      Number number = valueOf((Number) value);
      if (number instanceof BigNumber) {
        return ((BigNumber) number);
      } else if (number instanceof Double) {
        double dvalue = number.doubleValue();
        if (Double.isNaN(dvalue)) {
          return (null);
        } else {
          return BigNumber.valueOf(dvalue);
        }
      } else if (number instanceof Integer) {
        int ivalue = number.intValue();
        // Integer.MIN_VALUE is not converted but yields null, the same as a NaN double above.
        if (Integer.MIN_VALUE == ivalue) {
          return (null);
        } else {
          return BigNumber.valueOf(ivalue);
        }
      } else {
        return (null);
      }
    }
  }
}
