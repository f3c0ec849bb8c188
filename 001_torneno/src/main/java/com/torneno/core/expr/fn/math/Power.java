/*
 * Raises the first double argument to the power of the second. op turns a null on either side into
 * a null double and otherwise hands the raw values to the static pow, which settles infinite and
 * zero inputs itself and leaves everything else to Math.pow.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Power extends PublicSignature {
  public static final String FN_NAME = "power";

  public Power() {
    super(Type.DOUBLE, Type.DOUBLE, Type.DOUBLE);
  }

  @Override
  protected Value op(final boolean[] nullAllowed, final Value[] parameters) {
    final Double n = (Double)parameters[0].getValue();
    final Double p = (Double)parameters[1].getValue();

    if ((null == n) || (null == p)) {
      return Type.DOUBLE.valueOf(null);
    } else {
      return Type.DOUBLE.valueOf(pow(n.doubleValue(), p.doubleValue()));
    }
  }

  public static double pow(final double n, final double p) {
    // An infinite base with exponent 0 gives NaN; exponents not listed here fall through, so
    // pow(+inf, 2) reaches Math.pow and yields +inf.
    if (n == Double.POSITIVE_INFINITY) {
      if (p == 0) {
        return Double.NaN;
      } else if (p == 1) {
        return Double.POSITIVE_INFINITY;
      } else if (p == Double.POSITIVE_INFINITY) {
        return Double.POSITIVE_INFINITY;
      } else if (p == Double.NEGATIVE_INFINITY) {
        return 0d;
      }
    }

    if (n == Double.NEGATIVE_INFINITY) {
      if (p == 0) {
        return Double.NaN;
      } else if (p == 1) {
        return Double.NEGATIVE_INFINITY;
      } else if (p == Double.POSITIVE_INFINITY) {
        return Double.NaN;
      } else if (p == Double.NEGATIVE_INFINITY) {
        return Double.NaN;
      }
    }

    // An infinite exponent is decided by where the base sits against 1: pow(0.5, +inf) is 0,
    // pow(2, +inf) is +inf, and a base of exactly 1 or below 0 gives NaN.
    if (p == Double.POSITIVE_INFINITY) {
      if (n == 0) {
        return 0;
      } else if (n < 0) {
        return Double.NaN;
      } else if (n < 1) {
        return 0;
      } else if (n > 1) {
        return Double.POSITIVE_INFINITY;
      } else
        return Double.NaN;
    }

    if (p == Double.NEGATIVE_INFINITY) {
      if (n == 0) {
        return 0;
      } else if (n < 0) {
        return Double.NaN;
      } else if (n < 1) {
        return Double.POSITIVE_INFINITY;
      } else if (n > 1) {
        return 0;
      } else
        return Double.NaN;
    }

    // This runs before the zero-base test, so pow(0, 0) is 1, while pow(0, -1) falls to the next
    // test and gives 0.
    if (p == 0) {
      return 1;
    }

    if (n == 0) {
      return 0;
    }

    return Math.pow(n, p);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
