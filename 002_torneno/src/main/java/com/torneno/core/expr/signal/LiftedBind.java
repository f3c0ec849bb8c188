/*
 * Lifted special function whose only override makes each call produce a BindSignal from the given
 * builder; the eval path argument goes unused.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;

public class LiftedBind extends LiftedSpecialFunction {

  public LiftedBind(Tree update, Tree[] args, Id withBindingId, Id loadBindingId) {
    super(update, args, withBindingId, loadBindingId);
  }

  @Override
  protected Signal newFunctionSignal(EvalPath evalPath, SignalBuilder builder)
      throws ScriptException {
    return new BindSignal(builder);
  }

}
