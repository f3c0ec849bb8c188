/*
 * Builds a fraction value from an integer numerator and denominator, yielding a null fraction when
 * either is null.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Creates a fraction
 */
public class Fraction extends Signature {

  /**
   * Creates a new <code>Fraction</code>
   */
  public Fraction() {
    super(Type.FRACTION, new Type[] { Type.INTEGER, Type.INTEGER });
    // Only the denominator has a default, so a call with one argument becomes n over 1.
    setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(1)));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    Integer n = (Integer) params[0].getValue();
    Integer d = (Integer) params[1].getValue();
    // Either null short-circuits here, before the data constructor is reached.
    if (n == null || d == null) {
      return Type.FRACTION.valueOf(null);
    }
    return Type.FRACTION.valueOf(new com.torneno.core.data.Fraction(n.intValue(), d.intValue()));
  }
}
