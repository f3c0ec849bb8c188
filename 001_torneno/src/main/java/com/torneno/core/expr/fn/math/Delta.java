/*
 * Tests two doubles for equality and returns INTEGER 1 when they match and 0 otherwise. Two nulls
 * count as equal, and a single null counts as unequal.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Delta extends PublicSignature {
  public static final String FN_NAME = "delta";

  public Delta() {
    super(Type.INTEGER, Type.DOUBLE, Type.DOUBLE);
  }

  @Override
  protected Value op(final boolean[] scalar, final Value[] params) {
    final Double x = (Double) params[0].getValue();
    final Double y = (Double) params[1].getValue();

    if (x == null && y == null) {
      return Type.INTEGER.valueOf(Integer.valueOf(1));
    }

    if (x == null || y == null) {
      return Type.INTEGER.valueOf(Integer.valueOf(0));
    }

    // Double.equals compares bit patterns, so NaN matches NaN while 0.0 and -0.0 do not match.
    return x.equals(y) ? Type.INTEGER.valueOf(Integer.valueOf(1)) : Type.INTEGER.valueOf(Integer.valueOf(0));
  }
}
