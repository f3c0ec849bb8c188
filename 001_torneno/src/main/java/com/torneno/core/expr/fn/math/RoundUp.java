package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class RoundUp extends PublicSignature {
  public static final String FN_NAME = "roundup";

  public RoundUp() {
    super(Type.DOUBLE, Type.DOUBLE, Type.INTEGER);
    super.setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(2)));
  }

  /**
   * Rounds two inputs up.
   */
  @Override
  protected Value op(final boolean[] nullAllowed, final Value[] parameters) {
    // The first input is rounded up to the multiple of ten to the power of minus the
    // second input that is closest to and not inside 0.

    if (parameters[0].isNull() || parameters[1].isNull()) {
      // A null in either input gives a null double.
      return Type.DOUBLE.valueOf(Type.DOUBLE.nullOf());
    }
    double number = ((Double)parameters[0].getValue()).doubleValue();
    int sig = ((Integer)parameters[1].getValue()).intValue();

    return Type.DOUBLE.valueOf(roundUp(number, sig));
  }

  /**
   * Rounds the magnitude away from zero to a multiple of 10^-dec, then restores the sign. For
   * example, roundUp(-3.21, 1) takes 3.21 to 3.3, giving -3.3.
   */
  public static double roundUp(final double v, final int dec) {

    if (Double.isInfinite(dec)) {
      if (Double.isInfinite(v)) {
        boolean opSigns = dec == Double.NEGATIVE_INFINITY ^ v == Double.NEGATIVE_INFINITY;
        return (opSigns) ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
      }
      return Double.NaN;
    }

    // Take the absolute value
    double a = Math.abs(v);

    double r = Ceiling.ceiling(a, Power.pow(10, -dec));

    // Since 0.0 == -0d, any zero result returns positive zero and skips the sign step, so -0.0 is
    // never returned.
    if (r == -0d) {
      return 0d;
    }

    return (v < 0)? -r : r;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
