package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Ceiling extends Signature {

  public Ceiling() {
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
    return Type.DOUBLE.valueOf(ceiling(number, sig));
  }
  
  /**
   * Rounds v up to a multiple of sig. For example, ceiling(4.1, 2) = 6 and ceiling(4.0, 2) = 4.
   * The ulp step is skipped for an infinite quotient, because ulp there is infinite and the
   * difference would be NaN.
   */
  public static double ceiling (double v, double sig) {
    // step back one ulp so rounding error in the division does not push
    // an exact multiple up to the next one
    double i = v/sig;
    if (!Double.isInfinite(i)) {
      i -= Math.ulp(i);
    }
    return sig*Math.ceil(i);
  }
}
