/*
 * Rounds a double toward zero to a step of 10^-sig, with sig defaulting to 2, by working on the
 * magnitude and putting the sign back afterward; a null argument gives a null double.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class RoundDown extends Signature {

  public RoundDown () {
    super(Type.DOUBLE, new Type[] {Type.DOUBLE, Type.INTEGER});
    setDefaultParameters(null, Type.INTEGER.valueOf(2));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    if (params[0].getValue() == null || params[1].getValue() == null) {
      return Type.DOUBLE.valueOf((Double) null);
    }
    double number = (Double) params[0].getValue();
    int sig = (Integer) params[1].getValue();
    return Type.DOUBLE.valueOf(roundDown(number, sig));
  }

  public static double roundDown(double v, int sig) {
    if (Double.isInfinite(sig)) return Double.NaN;
    // Infinite values are answered here and never reach the floor step.
    if (Double.isInfinite(v)) {
      return ((sig == Double.NEGATIVE_INFINITY) ^ (v == Double.NEGATIVE_INFINITY)) ?
          Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
    }
    // The sign is split off so Floor.floor only ever sees a non-negative value; multiplying back
    // by s makes -1.239 and 1.239 land at the same distance from zero.
    int s = (v < 0) ? -1 : 1;
    double r = Floor.floor(Math.abs(v), Power.pow(10, -sig));
    return s*r;
  }

}
