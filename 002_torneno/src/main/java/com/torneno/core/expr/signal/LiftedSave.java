/*
 * Lifts a save call into a SaveFunctionSignal that is built straight from the original tree and
 * the binding ids, without evaluating its arguments first.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class LiftedSave extends LiftedTree {

  public LiftedSave(Tree update, Tree[] args, Id withBindingId, Id loadBindingId) {
    super(update, args, withBindingId, loadBindingId);
  }

  @Override
  protected Value eval0(EvalPath evalPath, AppianScriptContext context) {
    SignalBuilder builder = SignalBuilder.init(this, update, context)
      .withBindingId(withBindingId).loadBindingId(loadBindingId);
    return Type.SIGNAL.valueOf(new SaveFunctionSignal(builder));
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Only eval0 is supported, and the path that hands over already-evaluated argument values
    // always fails with IllegalStateException.
    throw new IllegalStateException("Should not be called with pre-evaluated arguments");
  }
}
