/*
 * Returns the integer part of dividing one double by another. op unwraps both arguments and wraps
 * the Integer from quotient, where a null on either side gives null, and a zero divisor or an
 * infinite result is pinned near the int limits.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Quotient extends PublicSignature {
  public static final String FN_NAME = "quotient";

  public Quotient() {
    super(Type.INTEGER, Type.DOUBLE, Type.DOUBLE);
  }

  @Override
  protected Value op(final boolean[] nullAllowed, final Value[] parameters) {
    Double numerator = (Double)parameters[0].getValue();
    Double divisor = (Double)parameters[1].getValue();
    return Type.INTEGER.valueOf(quotient(numerator, divisor));
  }

  public static Integer quotient(final Double n, final Double d) {
    if (n == null || d == null)
      return null;

    double numerator = n;
    double divisor = d;

    // no need for overflow verification - divide by zero is caught,
    // and divide by too large a number will produce 0

    if (divisor == 0) {
      // With a zero divisor, quotient(5, 0) is Integer.MAX_VALUE and quotient(-5, 0) is
      // -Integer.MAX_VALUE, not Integer.MIN_VALUE.
      return numerator >= 0 ? Integer.MAX_VALUE : (-Integer.MAX_VALUE);
    } else if (divisor == -0d) {
      return numerator < 0 ? Integer.MAX_VALUE : (-Integer.MAX_VALUE);
    } else {
      double quotient = numerator / divisor;
      if (quotient == Double.POSITIVE_INFINITY) {
        return Integer.MAX_VALUE;
      } else if (quotient == Double.NEGATIVE_INFINITY) {
        return (-Integer.MAX_VALUE);
      } else {
        // The cast drops the fraction toward zero, so quotient(7, 2) is 3 and quotient(-7, 2) is
        // -3.
        return (int)quotient;
      }
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
