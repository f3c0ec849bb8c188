/*
 * Rounds a double to a number of decimal places, two unless another count is given. op returns a
 * null double when either argument is null. round scales the magnitude by ten to the dec, rounds
 * half away from zero, scales back and restores the sign.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Round extends PublicSignature {
  public static final String FN_NAME = "round";

  public Round() {
    super(Type.DOUBLE, Type.DOUBLE, Type.INTEGER);

    super.setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(2)));
  }

  @Override
  protected Value op(final boolean[] nullAllowed, final Value[] parameters) {

    // if either input is null, we return null
    if (parameters[0].isNull() || parameters[1].isNull()) {
      return Type.DOUBLE.valueOf(null);
    } else {
      double number = ((Double)parameters[0].getValue()).doubleValue();
      int num_digits = ((Integer)parameters[1].getValue()).intValue();
      return Type.DOUBLE.valueOf(round(number, num_digits));
    }
  }

  public static double round(final double v, final int dec) {
    int s = (v < 0) ? -1 : 1;
    // Take the absolute value
    double a = Math.abs(v);
    // Use the ROUND_HALF_UP algorithm
    a *= Math.pow(10, dec);
    double fa = Math.floor(a);
    // The fraction test sends an exact .5 upward on the magnitude, so round(-2.5, 0) gives -3 and
    // round(2.4, 0) gives 2.
    a = ((0.5 > (a % 1)) ? fa : fa + 1) * Math.pow(10, -dec);
    return s * a;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
