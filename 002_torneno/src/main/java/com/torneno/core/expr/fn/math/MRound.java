package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Returns a number rounded to the nearest multiple
 */
public class MRound extends Signature {

  /**
   * Builds a new <code>MRound</code> object
   */
  public MRound() {
    super(Type.DOUBLE, new Type[] { Type.DOUBLE, Type.DOUBLE });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    Double number = (Double) params[0].getValue();
    Double multiple = (Double) params[1].getValue();

    return Type.DOUBLE.valueOf(mround(number, multiple));
  }

  /**
   * Rounds number to the nearest multiple of multiple
   * 
   * @param x a <code>Double</code>
   * @param y a <code>Double</code>
   * @return number rounded to the nearest multiple of multiple
   */
  public static Double mround(Double x, Double y) {
    if (x == null || y == null) {
      return null;
    }
    double a = x.doubleValue() / y.doubleValue();
    int s = (a < 0) ? -1 : 1;
    a = Math.abs(a);
    double f = Math.floor(a);
    a = (0.5 > a % 1) ? f : f + 1;
    return Double.valueOf(s * a * y.doubleValue());
  }
}
