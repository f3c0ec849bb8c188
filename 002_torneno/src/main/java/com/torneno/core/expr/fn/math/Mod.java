package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * MOD/MODULUS/REMAINDER function.
 */
public class Mod extends Signature {

  /**
   * Initialize a new <code>Mod</code> object
   */
  public Mod() {
    super(Type.DOUBLE, new Type[] { Type.DOUBLE, Type.DOUBLE });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    Double n = (Double) params[0].getValue();
    Double d = (Double) params[1].getValue();

    return Type.DOUBLE.valueOf(mod(n, d));
  }

  /**
   * Finds the signed modulus of x/y
   * 
   * @param x a <code>Double</code>
   * @param y a <code>Double</code>
   * @return x mod y
   */
  public static Double mod(Double x, Double y) {
    if (x == null || y == null) {
      return null;
    }
    if (Double.isInfinite(y.doubleValue())) {
      return Double.NaN;
    }
    return Double.valueOf(x.doubleValue() - y.doubleValue()
        * Math.floor(x.doubleValue() / y.doubleValue()));
  }
}
