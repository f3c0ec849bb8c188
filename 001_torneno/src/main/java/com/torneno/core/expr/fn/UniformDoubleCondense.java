/*
 * Replaces values that are null, NaN or infinite with 0.0 and keeps finite doubles, element by
 * element, through the uniform-function machinery.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public abstract class UniformDoubleCondense extends PublicUniformFunction {
  public UniformDoubleCondense() {
    super(true, Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.DOUBLE, Type.DOUBLE);
  }

  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    // Example: NaN, an infinity or a null cast all give 0.0, while 2.5 returns the incoming value
    // itself rather than the cast Double.
    Double internalValue = Type.DOUBLE.castStorage(value, context.getSession());
    if (internalValue == null) {
      return Type.DOUBLE.valueOf(0.0);
    }
    double v = internalValue;
    if (use(v)) {
      return value;
    } else {
      return Type.DOUBLE.valueOf(0.0);
    }
  }

  /**
   * True only for finite values.
   */
  protected static boolean use(double v) {
    if (Double.isInfinite(v)) {
      return false;

    } else if (Double.isNaN(v)) {
      return false;

    } else {
      return true;
    }
  }

}
