package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Returns the truncated quotient of two numbers.
 */
public class Quotient extends Signature {
  
  /**
   * Constructs a new <code>Quotient</code> object
   */
  public Quotient() {
    super(Type.INTEGER, new Type[] { Type.DOUBLE, Type.DOUBLE });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    Double n = (Double) params[0].getValue();
    Double d = (Double) params[1].getValue();
    
    return Type.INTEGER.valueOf(quotient(n, d));
  }
  
  /**
   * Divide two numbers, truncating the result to the next integer closer to 0.
   * Division by zero returns 2147483647 or -2147483647 depending on the numerator's sign.
   * QUOTIENT(0, 2)         0
   * QUOTIENT(1, 2)         0
   * QUOTIENT(-1099.73, 0)  -2147483647
   * QUOTIENT(0, 0)         2147483647
   * QUOTIENT(0, -0)        2147483647
   * QUOTIENT(-9.2, 2)      -4
   * QUOTIENT(9.2, -2)      -4
   * QUOTIENT(-9.2, -2)     4
   * QUOTIENT(-6, 7)        0
   * QUOTIENT(-6, 5)        -1
   * QUOTIENT(1, -2)        0
   * QUOTIENT(2, 0)         2147483647
   * QUOTIENT(-2, -0)       -2147483647
   * QUOTIENT(-2, 0)        -2147483647
   * QUOTIENT(2, -2)        -1
   * QUOTIENT(-2, -2)       1
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "FE_FLOATING_POINT_EQUALITY", justification = "The equality test involves the reserved INFINITY values and should therefore not cause a problem.")
  public static Integer quotient(Double n, Double dd) {
    if (n == null || dd == null) {
      return null;
    }

    double numerator = n;
    double divisor = dd;

    // Zero cases
    if (divisor == 0.0) {
      return (numerator >= 0) ? Integer.MAX_VALUE : -2147483647;
    }

    if (divisor == -0.0) {
      return (numerator < 0) ? Integer.MAX_VALUE : -2147483647;
    }

    double rawQuotient = numerator / divisor;

    // overflow or infinite numerator
    if (rawQuotient == Double.POSITIVE_INFINITY) {
      return Integer.MAX_VALUE;
    }
    if (rawQuotient == Double.NEGATIVE_INFINITY) {
      return -2147483647;
    }
    
    return (int) rawQuotient;
  }
}
