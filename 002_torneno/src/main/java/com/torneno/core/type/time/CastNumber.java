/*
 * Turns a number into milliseconds within a day by taking its int part modulo 86400000. Null
 * input, or a number that valueOf maps to null, yields the configured null value.
 */
package com.torneno.core.type.time;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastNumber extends Cast {

  private Integer NULL_VALUE;
  
  public CastNumber() {
    NULL_VALUE = NULL_TIME;
  }
  
  public CastNumber(Integer NULL_VALUE) {
    this.NULL_VALUE = NULL_VALUE;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) NULL_VALUE;
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) NULL_VALUE;
    }
    // 86400000 milliseconds per day
    int time = number.intValue() % 86400000;
    // Java's % keeps the sign, so -1 stays -1 and then becomes -1 + 86400000 = 86399999.
    if (time < 0) {
      time += 86400000;
    }
    return (T) Integer.valueOf(time);
  }

}
