/*
 * Returns true only when the double equals positive infinity exactly; null, NaN, negative infinity
 * and every finite value give false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformBooleanFromDouble;

public class IsPositiveInfinity 
  extends UniformBooleanFromDouble 
  implements Constants {
  
  @Override
  public Integer op(Double a) {
    return isPositiveInfinity(a);
  }

  public static Integer isPositiveInfinity(Double d) {
    if (d == null) return BOOLEAN_FALSE;
    return (d.doubleValue() == Double.POSITIVE_INFINITY) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }

}
