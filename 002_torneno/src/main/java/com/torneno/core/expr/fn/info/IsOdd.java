/*
 * Tests an integer for oddness by its lowest bit; in two's complement -3 & 1 is 1, so negatives
 * work, while null and Integer.MIN_VALUE both give false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformBooleanFromInteger;

public class IsOdd
  extends UniformBooleanFromInteger
  implements Constants {
  
  @Override
  public Integer op(Integer a) {
    return isOdd(a);
  }
  
  public static Integer isOdd(Integer a) {
    if (a == null) return BOOLEAN_FALSE;
    int i = a.intValue();
    if (i == Integer.MIN_VALUE) return BOOLEAN_FALSE;
    return ((i & 1) == 1) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }
}
