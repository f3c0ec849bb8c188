/*
 * Evaluates a power series: the sum of a[i] times x raised to n + m * i over the coefficient list.
 * The constructor marks only the coefficient list as nullable, and a null list sums to 0.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class SeriesSum extends PublicSignature {
  public static final String FN_NAME = "seriessum";

  public SeriesSum() {
    super(Type.DOUBLE, new Type[] { Type.DOUBLE, Type.DOUBLE, Type.DOUBLE, Type.LIST_OF_DOUBLE },
        new boolean[] { false, false, false, true });
  }

  @Override
  protected Value op(final boolean[] nullAllowed, final Value[] parameters) {
    double x = ((Double)parameters[0].getValue()).doubleValue();
    double n = ((Double)parameters[1].getValue()).doubleValue();
    double m = ((Double)parameters[2].getValue()).doubleValue();
    Double[] a = (Double[])parameters[3].getValue();

    return Type.DOUBLE.valueOf(seriesSum(x, n, m, a));
  }

  public static double seriesSum(final double x, final double n, final double m, final Double[] a) {

    int length = a == null ? 0 : a.length;
    double sum = 0;
    for (int i = 0; i < length; i++) {
      // Exponents step by m, so x=2, n=1, m=1, a={1, 1} gives 1*2^1 + 1*2^2 = 6.
      sum += a[i] * Math.pow(x, n + m * i);
    }
    return sum;
  }

}
