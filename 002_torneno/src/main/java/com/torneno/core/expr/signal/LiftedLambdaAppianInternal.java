package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class LiftedLambdaAppianInternal extends LiftedTree {

  public LiftedLambdaAppianInternal(Tree update, Tree[] body, Id withBindingId, Id loadBindingId) {
    super(update, body, withBindingId, loadBindingId);
  }

  /**
   * Wraps the lambda definition in a LambdaDefinitionSignal without evaluating its body.
   */
  @Override
  public Value evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // The body trees are not evaluated. The definition is only wrapped so its inner signals stay
    // out of the enclosing graph.
    SignalBuilder builder = SignalBuilder.init(this, update, context)
      .withBindingId(withBindingId)
      .loadBindingId(loadBindingId)
      .evalPath(evalPath);
    Signal signal = new LambdaDefinitionSignal(builder);
    return Type.SIGNAL.valueOf(signal);
  }

  /**
   * Lambdas aren't supposed to use this version as they only speak signals.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Only the evalWrapped path is valid for lambdas.
    throw new IllegalStateException("Should not be called with pre-evaluated arguments");
  }
}
