package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Subclass of {@link UniformFunction} handling the pattern where one or more doubles or list of
 * doubles are reduced to a single double.
 */
public abstract class UniformDoubleCondense extends UniformFunction implements Constants {

  public UniformDoubleCondense() {
    // The result stays a single DOUBLE even for list input.
    super(true, Type.DOUBLE, Type.LIST_OF_DOUBLE, Type.DOUBLE, Type.DOUBLE);
  }

  /**
   * True only for finite numbers. Example: 2.5 gives true; NaN or either infinity gives false.
   */
  protected static boolean use(double v) {
    if (Double.isInfinite(v)) {
      return false;
    }

    return !Double.isNaN(v);
  }

  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args)
      throws ScriptException {
    // A null storage value yields 0.0.
    Double internalValue = Type.DOUBLE.castStorage(value, context.getSession());
    if (internalValue == null) {
      return Type.DOUBLE.valueOf(0.0);
    }

    // Just make a primitive double, so we avoid auto-boxing issues.
    double v = internalValue;

    // If the value is a NaN or +- infinity, then use zero instead.
    if (use(v)) {
      // Returns the argument as passed, not the cast double. NaN and infinities fall through to
      // 0.0.
      return value;
    }

    return Type.DOUBLE.valueOf(0.0);
  }
}
