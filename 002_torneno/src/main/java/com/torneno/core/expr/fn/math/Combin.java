/*
 * Counts combinations, n! / (k! (n-k)!), from two doubles that are truncated to int first. Each
 * factorial comes from Factorial.factorial(double). A null input, a truncation to
 * Integer.MIN_VALUE, or any negative factorial argument makes the result null.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Combin extends Signature {

  public Combin() {
    super(Type.DOUBLE, new Type[] { Type.DOUBLE, Type.DOUBLE });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] p) {
    Double number = (Double) p[0].getValue();
    Double numberChosen = (Double) p[1].getValue();
    return Type.DOUBLE.valueOf(combin(number, numberChosen));
  }
  
  public static Double combin(Double number, Double numberChosen) {
    if (number==null || numberChosen==null) {
      return null;
    }
    int ni = number.intValue();
    if (ni == Integer.MIN_VALUE) {
      return null;
    }
    Double n = Factorial.factorial(ni);
    if (n==null) {
      return null;
    }
    int nc = numberChosen.intValue();
    if (nc == Integer.MIN_VALUE) {
      return null;
    }
    Double d1 = Factorial.factorial(nc);
    if (d1==null) {
      return null;
    }
    double s = ni - nc;
    // The difference is taken from the truncated n and k.
    int sint = (int) Math.floor(s);
    // When k is larger than n the difference is negative, so this factorial is null and so is the
    // result.
    Double d2 = Factorial.factorial(sint);
    if (d2==null) {
      return null;
    }
    // Example: combin(5.9, 2.2) truncates to 5 and 2, so the result is 120 / (2 * 6) = 10.
    double d = d1 * d2;
    return n / d;
  }
}
