/*
 * Rounds a double away from zero to a step of 10^-sig, with sig defaulting to 2, by passing the
 * magnitude to Ceiling.ceiling and then putting back the sign of v; null arguments give a null
 * double.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class RoundUp extends Signature {

    public RoundUp () {
        super(Type.DOUBLE, new Type[] {Type.DOUBLE, Type.INTEGER});
        setDefaultParameters(null, Type.INTEGER.valueOf(2));
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        if (params[0].isNull() || params[1].isNull()) return Type.DOUBLE.valueOf(Type.DOUBLE.nullOf());

        double number = (Double) params[0].getValue();
        int sig = (Integer) params[1].getValue();
        return Type.DOUBLE.valueOf(roundUp(number, sig));
    }

    public static double roundUp(double v, int sig) {
      if (Double.isInfinite(sig)) {
        if (Double.isInfinite(v)) {
          return ((sig == Double.NEGATIVE_INFINITY) ^ (v == Double.NEGATIVE_INFINITY)) ?
             Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        return Double.NaN;
      }
      double r = Ceiling.ceiling(Math.abs(v), Power.pow(10, -sig));
      // In Java -0.0 == 0.0 is true, so any zero result returns positive 0 here, which keeps a
      // negative v from producing -0.0 on the next line.
      if (r == -0.0) return 0;
      return v < 0 ? -r : r;
    }
}
