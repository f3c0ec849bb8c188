package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;

/**
 * A signal for an update-tree-{@link Literal}. Its value is memoized when it is built.
 */
class LiteralSignal extends NonPropagatingSignal {
  public LiteralSignal(SignalBuilder builder) {
    super(builder);

    Value value = builder.getValue();
    // The value is memoized at construction, so reevaluate0 only returns it and never recomputes.
    memoValue(value);
  }

  @Override
  protected final boolean hasComputationCost() {
    return false;
  }

  @Override
  protected Value reevaluate0(EvalPath evalPath, AppianScriptContext context) {
    return memoValue();
  }

  /**
   * Creates a literal signal holding the given evaluation result in place of a constant signal,
   * keeping its source, update tree, parents and binding ids.
   */
  static Signal createLiteralReplacementFor(Signal signal, Value evaluationResult) {
    // Only constant signals may be replaced, since the replacement never changes its value.
    SignalPreconditions.checkArgument(signal.isConstant(), "Cannot create a literal replacement for a non-constant signal: %s", signal);
    AbstractSignal castSignal = (AbstractSignal)signal.cast();
    SignalBuilder builder = SignalBuilder.init(castSignal.source, castSignal.update, castSignal.context());
    // The parents and binding ids are copied, so consumers of the old signal see the replacement
    // in its place.
    builder.parents(castSignal.getParents());
    builder.withBindingId(castSignal.withBindingId());
    builder.loadBindingId(castSignal.loadBindingId());
    LiteralSignal replacement = new LiteralSignal(builder);
    // The builder carries no value, so the evaluation result is supplied through init.
    replacement.init(evaluationResult, castSignal.evalPath(), castSignal.context());
    return replacement;
  }

  /**
   * Returns an ElidedParameterSignal.
   */
  static LiteralSignal newElidedSignal(AppianScriptContext context, SignalRegistry signalRegistry)
  {
	  return new ElidedParameterSignal(context, signalRegistry);
  }
}
