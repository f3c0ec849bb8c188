/*
 * Base for signals whose value comes from a body signal, alongside a list of non-body signals. The
 * first reevaluation delegates to the subclass's reevaluate00 and sets the initialized flag. Later
 * reevaluations refresh the memo of each initialized non-body signal and then return the body
 * signal's memo. On change propagation the memo is copied from the invoking signal before the
 * change is sent upward. Compaction swaps the defunct reference in place, in either the list or
 * the body slot.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for signals that simply pass the value of their children upward
 */
abstract class PassThroughSignal extends AbstractSignal {

  private List<Signal> nonBodySignals;
  private Signal bodySignal;
  private boolean initialized;

  public PassThroughSignal(SignalBuilder builder) {
    super(builder);
  }

  protected final void setNonBodySignals(List<Signal> nonBodySignals) {
    // mutable copy, entries are replaced when a dependency is compacted
    this.nonBodySignals = new ArrayList<>(nonBodySignals);
  }

  protected final void setBodySignal(Signal bodySignal) {
    this.bodySignal = bodySignal;
  }

  protected final Signal getBodySignal() {
    return bodySignal;
  }

  @Override
  public final void onChangePropagation0(PropagationContext propagationContext) {
    //update the "memo" for the upstream signal
    if (propagationContext.isChanged() && isInitialized()) {
      // Reuses the memo already held by the signal that triggered this propagation instead of
      // reevaluating anything here.
      Value newValue = propagationContext.getInvokedBy().<AbstractSignal>cast().peekMemoValue();
      memoValue(newValue);
    }
    send(propagationContext.isChanged(), propagationContext.getPropagationCycleId());
  }

  @Override
  protected final Value reevaluate0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    if (initialized) {
      //TODO: This is a lot of interaction and should be investigated - tech debt
      for (Signal arg : nonBodySignals) {
        AbstractSignal signal = arg.cast();
        if (signal.isInitialized()) {
          signal.memoValue();
        }
      }
      return bodySignal.memoValue(evalPath, context);
    } else {
      // Set before delegating, so a nested reevaluation during reevaluate00 already takes the
      // initialized branch; the flag also stays set if reevaluate00 throws.
      initialized = true;
      return reevaluate00(evalPath, context);
    }
  }

  @Override
  protected final boolean hasComputationCost() {
    return false;
  }

  protected abstract Value reevaluate00(EvalPath evalPath, AppianScriptContext context) throws ScriptException;

  @Override
  protected void onDependencyCompacted(Signal defunct, Signal replacement) {
    // Non-body signals are searched first. A defunct signal found neither in the list nor in the
    // body slot fails the precondition check.
    int index = nonBodySignals.indexOf(defunct);
    if (index >= 0) {
      nonBodySignals.set(index, replacement);
    } else {
      if (bodySignal == defunct) {
        bodySignal = replacement;
      } else {
        SignalPreconditions.checkArgument(false, "Original signal %s not found for %s", defunct, this);
      }
    }
  }


}
