/*
 * Returns integer 1 when two doubles are equal and 0 otherwise; two nulls count as equal, while
 * one null against a value does not.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Delta extends Signature {

  public Delta() {
    super(Type.INTEGER, new Type[] { Type.DOUBLE, Type.DOUBLE });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] p) {
    Double x = (Double) p[0].getValue();
    Double y = (Double) p[1].getValue();
    if (x==null && y==null) {
      return Type.INTEGER.valueOf(1);
    }
    if (x==null || y==null) {
      return Type.INTEGER.valueOf(0);
    }
    // Double.equals compares bit patterns, so NaN matches NaN, while 0.0 against -0.0 gives 0.
    return x.equals(y) ? Type.INTEGER.valueOf(1):Type.INTEGER.valueOf(0);
  }
}
