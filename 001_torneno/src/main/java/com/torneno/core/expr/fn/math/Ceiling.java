package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Ceiling extends PublicSignature {
  public static final String FN_NAME = "ceiling";

  public Ceiling() {
    super(Type.DOUBLE, Type.DOUBLE, Type.DOUBLE);
    // Only significance has a default. A one-argument call rounds up to the next whole number.
    setDefaultParameters(null, Type.DOUBLE.valueOf(Double.valueOf(1.0)));
  }

  @Override
  protected Value op(final boolean[] scalar, final Value[] params) {
    // A null in either argument gives a null double instead of an exception.
    if(params[0].isNull() || params[1].isNull()) {
      return Type.DOUBLE.valueOf(Type.DOUBLE.nullOf());
    }

    final double number = ((Double)params[0].getValue()).doubleValue();
    final double sig = ((Double)params[1].getValue()).doubleValue();

    return Type.DOUBLE.valueOf(Double.valueOf(ceiling(number,  sig)));
  }

  /**
   * Rounds {@code v} up to the nearest multiple of {@code sig}, based on
   * {@link Math#ceil}, with the quotient nudged down by one ulp to absorb
   * floating point error.
   */
  public static double ceiling (final double v, final double sig) {
    double i = v / sig;

    // Subtract one unit in the last place (ulp)
    if (!Double.isInfinite(i)) {
      i -= Math.ulp(i);
    }

    return sig * Math.ceil(i);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
