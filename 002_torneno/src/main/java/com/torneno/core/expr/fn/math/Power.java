package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Calculates the value of x^y
 */
public class Power extends Signature {

  /**
   * Builds a new <code>Power</code> object
   */
  public Power() {
    super(Type.DOUBLE, new Type[] { Type.DOUBLE, Type.DOUBLE });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    Double n = (Double) params[0].getValue();
    Double p = (Double) params[1].getValue();
    
    if (null == n || null == p) {
      return Type.DOUBLE.valueOf(null);
    }
    
    return Type.DOUBLE.valueOf(Double.valueOf(pow(n.doubleValue(), p.doubleValue())));
  }

  /**
   * Raises value <code>n</code> to the exponent <code>p</code>.
   * @param n a <code>double</code>, the value to raise
   * @param p a <code>double</code>, the exponent
   * @return a <code>double</code> value equal to n ^ p
   */
  public static double pow(double n, double p) {
    // Handle +/- infinity for n
    if (n == Double.POSITIVE_INFINITY) {
      if (p == 0) {
        return Double.NaN;
      }
      if (p == 1) {
        return Double.POSITIVE_INFINITY;
      }
      if (p == Double.POSITIVE_INFINITY) {
        return Double.POSITIVE_INFINITY;
      }
      if (p == Double.NEGATIVE_INFINITY) {
        return 0;
      }
    }
    if (n == Double.NEGATIVE_INFINITY) {
      if (p == 0) {
        return Double.NaN;
      }
      if (p == 1) {
        return Double.NEGATIVE_INFINITY;
      }
      if (p == Double.POSITIVE_INFINITY) {
        return Double.NaN;
      }
      if (p == Double.NEGATIVE_INFINITY) {
        return Double.NaN;
      }
    }
    // Handle +/- infinity for p
    if (p == Double.POSITIVE_INFINITY) {
      if (n == 0) {
        return 0.0d;
      }
      if (n < 0) {
        return Double.NaN;
      }
      if (n < 1) {
        return 0.0d;
      }
      if (n > 1) {
        return Double.POSITIVE_INFINITY;
      }
      // n is 1 or NaN here
      return Double.NaN;
    }
    if (p == Double.NEGATIVE_INFINITY) {
      if (n == 0) {
        return 0.0d;
      }
      if (n < 0) {
        return Double.NaN;
      }
      if (n < 1) {
        return Double.POSITIVE_INFINITY;
      }
      if (n > 1) {
        return 0.0d;
      }
      // n is 1 or NaN here
      return Double.NaN;
    }
    // Handle zero for p
    if (p == 0.0d) {
      // Note: this returns 1 even for a NaN n
      return 1.0d;
    }
    // Handle zero for n; -0.0 == 0.0, so both zeros end up here
    if (n == 0.0d) {
      // Note: this returns 0 even for a NaN p
      return 0.0d;
    }
    // Default case
    return Math.pow(n, p);
  }
}
