/*
 * Tests an integer for evenness by its lowest bit, which also holds for negatives (-4 & 1 is 0);
 * null and Integer.MIN_VALUE both give false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformBooleanFromInteger;

public class IsEven
  extends UniformBooleanFromInteger
  implements Constants {
  
  @Override
  public Integer op(Integer a) {
    return isEven(a);
  }
  
  public static Integer isEven(Integer i) {
    if (i == null) return BOOLEAN_FALSE;
    int a = i.intValue();
    if (a == Integer.MIN_VALUE) return BOOLEAN_FALSE;
    return ((a & 1) == 0) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }
}
