package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * strictfp keeps every step in strict IEEE double precision.
 */
public strictfp class Floor extends Signature {

  public Floor() {
    super(Type.DOUBLE, new Type[] { Type.DOUBLE, Type.DOUBLE });
    setDefaultParameters(null, Type.DOUBLE.valueOf(1.0));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] p) {
    // A null number or significance gives a null double.
    if (p[0].isNull() || p[1].isNull()) 
      return Type.DOUBLE.valueOf(Type.DOUBLE.nullOf());
    double number = (Double) p[0].getValue();
    double sig = (Double) p[1].getValue();
    return Type.DOUBLE.valueOf(floor(number, sig));
  }

  /**
   * Rounds v down to a multiple of sig. For example, floor(5.9, 2) = 4 and floor(6.0, 2) = 6. The
   * ulp step is skipped for an infinite quotient, because ulp there is infinite and the sum can
   * become NaN.
   */
  public static double floor(double v, double sig) {
    // step forward one ulp so rounding error in the division does not drop
    // an exact multiple down to the one below
    double p = v / sig;
    if (!Double.isInfinite(p)) {
      p += Math.ulp(p);
    }
    return sig * Math.floor(p);
  }
}
