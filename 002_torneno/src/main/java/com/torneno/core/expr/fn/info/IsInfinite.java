/*
 * Wraps Double.isInfinite for the boolean-from-double base: either infinity gives true, while
 * null, NaN and finite values give false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformBooleanFromDouble;

public class IsInfinite 
  extends UniformBooleanFromDouble 
  implements Constants {
  
  @Override
  public Integer op(Double a) {
    return isInfinite(a);
  }
  
  public static Integer isInfinite(Double d) {
    if (d == null) return BOOLEAN_FALSE;
    return Double.isInfinite(d.doubleValue()) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }

}
