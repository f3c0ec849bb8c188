/*
 * Counts the ways to choose k items from n as n! / (k! * (n - k)!), using Factorial.factorial on
 * the truncated integer values. A null input, or any factorial that comes back null, makes the
 * whole result null.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Combin extends PublicSignature {
  public static final String FN_NAME = "combin";

  public Combin() {
    super(Type.DOUBLE, Type.DOUBLE, Type.DOUBLE);
  }

  @Override
  protected Value op(final boolean[] scalar, final Value[] params) {
    final Double number = (Double) params[0].getValue();
    final Double numberChosen = (Double) params[1].getValue();

    return Type.DOUBLE.valueOf(combin(number, numberChosen));
  }

  public static Double combin(Double number, Double numberChosen) {
    if (number == null || numberChosen == null) { return null; }

    // intValue truncates toward zero, so fractional inputs are cut. Example: combin(5.7, 2.3) uses
    // 5!, 2! and (5 - 2)!, giving 120/(2*6) = 10.
    int ni = number.intValue();
    // Double.intValue clamps very large negative values to Integer.MIN_VALUE, so such inputs
    // return null before factorial is ever called.
    if (ni == Integer.MIN_VALUE) { return null; } //overflow check
    Double n = Factorial.factorial(ni);
    if (n == null) { return null; }

    int nc = numberChosen.intValue();
    if (nc == Integer.MIN_VALUE) { return null; } //overflow check
    Double d1 = Factorial.factorial(nc);
    if (d1 == null) { return null; }

    // The difference is taken from the truncated numbers, not from the unconverted doubles.
    int sint = ni - nc;
    Double d2 = Factorial.factorial(sint);
    if (d2 == null) { return null; }

    // The two factorials are multiplied as doubles. For combin(5, 2) the denominator is 2 * 6 =
    // 12, and the result is 120 / 12 = 10.
    double d = d1*d2;

    return n / d;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
