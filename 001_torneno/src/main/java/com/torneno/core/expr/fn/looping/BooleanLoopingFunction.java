/*
 * Base for the boolean looping functions such as all and any. It overrides the seven-argument
 * evaluateList so the looping result is cast to the script Boolean type using the caller's
 * context. Subclasses choose FALSE or TRUE as the default value.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Boolean looping functions use double default values and coerce their results to booleans.
 */
public abstract class BooleanLoopingFunction extends LoopingFunction {

  /**
   * These are doubles 0.0 and 1.0, not script booleans. They become booleans only through the cast
   * in asBoolean.
   */
  static final Value<?> FALSE = Type.DOUBLE.valueOf(0.0d);
  static final Value<?> TRUE = Type.DOUBLE.valueOf(1.0d);

  Value asBoolean(Value<?> r, AppianScriptContext c) {
    return Type.BOOLEAN.cast(r, c);
  }

  @Override
  Value evaluateList(
      EvalPath evalPath,
      final Functions.ListItemHandler fn,
      final Value predicate,
      final Value l,
      final Value defaultValue,
      final Value[] context,
      final AppianScriptContext c) throws ScriptException {

    // The cast runs only after the superclass returns, and an exception skips it. For example, a
    // result of 1.0 becomes boolean true.
    Value retVal = super.evaluateList(evalPath, fn, predicate, l, defaultValue, context, c);
    return asBoolean(retVal, c);
  }

  @Override
  public final boolean isSystemOnly() {
    return false;
  }
}
