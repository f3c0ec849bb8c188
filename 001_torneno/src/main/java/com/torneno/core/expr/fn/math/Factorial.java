/*
 * Computes n! for a number, choosing a double or an int loop from the argument's runtime class.
 * BigNumber inputs use the int loop and are wrapped back as BigNumber.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDoubleOrBigRational;

import java.util.Set;

public class Factorial extends UniformDoubleOrBigRational {
  public static final String FN_NAME = "fact";

  @Override
	public Number op(Number item) {
		if (item instanceof BigNumber) {
			Integer f = factorial(item.intValue());
			return f == null ? null : BigNumber.valueOf(f.intValue());
		}
    if (item instanceof Double) {
      return factorial(item.doubleValue());
    }
		return factorial(item.intValue());
  }

  public static final Double factorial(double n) {
    // 170! is the largest factorial a double can hold, so larger n give infinity; a fractional n
    // such as 4.5 multiplies 2 through 4 and gives 24.
    if (n > 170) return Double.POSITIVE_INFINITY;
    if (n < 0) return null;
    double r = 1;
    for(int i = 2; i <= n; i++)
       r *= i;
    return r;
  }

  private static final Integer factorial(int n) {
    // The int path returns Integer.MAX_VALUE for any input whose factorial exceeds the int range.
    if (n > 170) return Integer.MAX_VALUE;
    if (n < 0) return null;
    int r = 1;
    for(int i = 2; i <= n; i++) {
       // The bound is checked before multiplying: at i=13, r is 12! = 479001600, which exceeds
       // MAX_VALUE/13 = 165191049, so MAX_VALUE is returned.
       if (r > Integer.MAX_VALUE / i) return Integer.MAX_VALUE;
       r *= i;
    }
    return r;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
      return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
