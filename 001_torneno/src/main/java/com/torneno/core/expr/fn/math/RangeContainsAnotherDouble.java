/*
 * Wraps Tolerance.rangeContainsAnotherDouble as a two-argument boolean function: op converts both
 * parameters to doubles, passes the first as outer and the second as inner, and returns the answer
 * as a boolean value.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Tolerance;

public class RangeContainsAnotherDouble extends PublicSignature {
  public static final String FN_NAME = "rangeContainsAnotherDouble_appian_internal";

  public RangeContainsAnotherDouble() {
    super(Type.BOOLEAN, Type.DOUBLE, Type.DOUBLE);
  }

  @Override
  protected Value op(boolean[] nullAllowed, Value[] parameters) {

    double outer = parameters[0].doubleValue();
    double inner = parameters[1].doubleValue();
    return Type.getBooleanValue(Tolerance.rangeContainsAnotherDouble(outer, inner));
  }
}
