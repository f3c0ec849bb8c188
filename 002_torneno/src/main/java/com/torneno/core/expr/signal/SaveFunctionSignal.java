/*
 * Defines a non-propagating signal for a save function: re-evaluation just runs the stored update
 * tree against the given path and context. Any failure is converted into an expression runtime
 * exception tied to that same update tree, with no third detail argument.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

/**
 * Non-propagating signal for a save function; re-evaluation simply evaluates the update tree.
 */
final class SaveFunctionSignal extends NonPropagatingSignal {
  SaveFunctionSignal(SignalBuilder signalBuilder) {
    super(signalBuilder);
  }

  @Override
  protected Value reevaluate0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    return update.eval(evalPath, context);
  }

  @Override
  protected ExpressionRuntimeException convertException(Exception e) {
    return AppianScriptException.convert(e, update, null);
  }
}
