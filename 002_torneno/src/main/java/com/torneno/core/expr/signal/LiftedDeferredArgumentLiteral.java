/*
 * Lifted deferred-argument literal. Each eval reads the literal's stored value without evaluating
 * anything and returns it wrapped in a new DeferredArgumentLiteralSignal, as a SIGNAL value.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.DeferredArgumentLiteral;
import com.torneno.core.expr.tree.IsDeferredArgumentLiteral;
import com.torneno.core.expr.tree.Literal;

public final class LiftedDeferredArgumentLiteral extends LiftedLiteral
    implements IsDeferredArgumentLiteral {

  public LiftedDeferredArgumentLiteral(DeferredArgumentLiteral underscore, Id withBindingId, Id loadBindingId) {
    super(underscore, withBindingId, loadBindingId);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    Literal underscore = (Literal) update;
    // The value is read as stored; the eval path and body are not used, and the context only seeds
    // the builder.
    Value value = underscore.getValue();
    SignalBuilder builder = SignalBuilder.init(this, underscore, context)
      .value(value)
      .withBindingId(withBindingId)
      .loadBindingId(loadBindingId);
    // A fresh signal is made on every eval call, so two evaluations yield two distinct signals
    // holding the same value.
    Signal underscoreSignal = new DeferredArgumentLiteralSignal(builder);
    return Type.SIGNAL.valueOf(underscoreSignal);
  }
}
