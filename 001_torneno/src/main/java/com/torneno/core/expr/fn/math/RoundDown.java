package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class RoundDown extends PublicSignature {
  public static final String FN_NAME = "rounddown";

  public RoundDown() {
    super(Type.DOUBLE, Type.DOUBLE, Type.INTEGER);
    super.setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(2)));
  }

  /**
   * Rounds two inputs down.
   */
  @Override
  protected Value op(final boolean[] nullAllowed, final Value[] parameters) {
    // The first input is rounded down to the multiple of ten to the power of minus the
    // second input that is closest to and not outside 0.

    if (parameters[0].isNull() || parameters[1].isNull()) {
      return Type.DOUBLE.valueOf(Type.DOUBLE.nullOf());
    }
    double number = ((Double)parameters[0].getValue()).doubleValue();
    int sig = ((Integer)parameters[1].getValue()).intValue();

    return Type.DOUBLE.valueOf(roundDown(number, sig));
  }

  /**
   * Works on the magnitude, so both signs truncate toward zero. For example, roundDown(-3.78, 1)
   * takes 3.78 at step 0.1 to 3.7, giving -3.7.
   */
  public static double roundDown(final double v, final int dec) {

    if (Double.isInfinite(dec)) {
      return Double.NaN;
    }
    // An infinite input returns an infinity of the same sign.
    if (Double.isInfinite(v)) {
      boolean opSigns = dec == Double.NEGATIVE_INFINITY ^ v == Double.NEGATIVE_INFINITY;
      return (opSigns) ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
    }

    int s = (v < 0) ? -1 : 1;

    // Take the absolute value
    double a = Math.abs(v);
    // Power.pow is used so the step 10^-dec follows its zero and infinity rules.
    double r = Floor.floor(a, Power.pow(10, -dec));

    return s * r;

  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
