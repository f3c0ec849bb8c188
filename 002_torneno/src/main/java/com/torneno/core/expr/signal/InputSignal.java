/*
 * Base for signals whose values come from outside the signal graph below them. A value is pushed
 * in through propagateNewValue, or the current one is sent again through propagateCurrentValue.
 * The signal itself rejects change propagation and dependency compaction, and reports no
 * computation cost.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.DynamicValue;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;

/**
 * A signal that represents all inputs into a Parse Tree from
 * above. For example, your typical Constant or a Load.
 *
 * In short, things from the tree above.
 */
abstract class InputSignal extends AbstractSignal {

  protected InputSignal(Tree update, Value value, AppianScriptContext context, SignalRegistry signalRegistry) {
    // The builder is seeded with both the lifted and the raw update tree; init then sets the
    // starting value at the initial eval path, under the context's top parent.
    super(SignalBuilder.init(update.lift(), update, context, signalRegistry));
    init(value, EvalPath.init(), context.getAppianTopParent());
  }

  protected InputSignal(SignalBuilder builder) {
    super(builder);
  }

  final void propagateNewValue(Value newValue, PropagationCycleId propagationCycleId) {
    // A DynamicValue memo is updated in place rather than replaced, and only a LoadBindingSignal
    // may hold one, as checkState enforces.
    if (memoValue() instanceof DynamicValue) {
      SignalPreconditions.checkState(this instanceof LoadBindingSignal);
      memoValue().update(context(), newValue);
    } else {
      memoValue(newValue.dereference());
    }
    // Passing true here, and false in propagateCurrentValue, separates a new value from a resend
    // of the current one.
    send(true, propagationCycleId);
  }

  final void propagateCurrentValue(PropagationCycleId propagationCycleId) {
    send(false, propagationCycleId);
  }

  @Override
  protected final void onChangePropagation0(PropagationContext propagationContext) {
    throw new UnsupportedOperationException("No signal should ever propagate changes to a " +
      this.getClass().getSimpleName());
  }

  @Override
  protected final boolean hasComputationCost() {
    return false;
  }

  @Override
  protected final void onDependencyCompacted(Signal defunct, Signal replacement) {
    throw new UnsupportedOperationException(
      this.getClass().getSimpleName()
        + " should not have any \"child\" signals. Child: " + defunct);
  }

}
