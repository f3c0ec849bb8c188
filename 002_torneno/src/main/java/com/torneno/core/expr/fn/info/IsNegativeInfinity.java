/*
 * Returns true only when the double equals negative infinity exactly; null, NaN, positive infinity
 * and every finite value give false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformBooleanFromDouble;

public class IsNegativeInfinity 
  extends UniformBooleanFromDouble 
  implements Constants {
  
  @Override
  public Integer op(Double a) {
    return isNegativeInfinity(a);
  }

  public static Integer isNegativeInfinity(Double d) {
    if (d == null) return BOOLEAN_FALSE;
    return (d.doubleValue() == Double.NEGATIVE_INFINITY) ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }

}
