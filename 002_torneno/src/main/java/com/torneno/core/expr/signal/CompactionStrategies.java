/*
 * Decides whether a signal that has just been evaluated can be swapped for a cheaper signal. The
 * constant strategy builds a LiteralSignal holding the evaluation result. The single-dependency
 * strategy builds a CompactedGraphSignal and is tried only when the literal path yields nothing.
 * Each strategy first runs its own eligibility checks on the signal's type, binding ids, deferred
 * arguments and parents. A static helper walks upward through parents to report an input signal as
 * an effective dependency.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.FunctionCall;

import java.util.Optional;

/**
 * Provides functionality to compact signals into less dense signals or signals that do not propagate.
 */
final class CompactionStrategies {
  /**
   * An empty result means the signal stays as it is; a present result is the replacement chosen by
   * the first strategy that applies.
   */
  public Optional<Signal> applyCompactionStrategies(Signal signal, Value evaluationResult) {
    Optional<Signal> replacement = applyConstantCompactionStrategy(signal.cast(), evaluationResult);

    if(!replacement.isPresent()) {
      replacement = applySingleDependencyCompaction(signal.cast(), evaluationResult);
    }
    return replacement;
  }

  /**
   * The state check repeats the constancy test already made during eligibility, so a failure here
   * points to inconsistent signal state.
   */
  private Optional<Signal> applyConstantCompactionStrategy(AbstractSignal signal, Value evaluationResult) {
    if (!eligibleForReplacementWithLiteral(signal)) {
      return Optional.empty();
    }
    
    SignalPreconditions.checkState(signal.isConstant(), "Cannot replaceWithLiteral a non-constant signal! %s", signal);
    return Optional.of(LiteralSignal.createLiteralReplacementFor(signal, evaluationResult));
  }

  /**
   * A literal may replace only a constant signal that is neither synthetic nor non-propagating,
   * expects no deferred arguments, has no load binding, and has no UnknownFunctionSignal as a
   * direct parent.
   */
  private boolean eligibleForReplacementWithLiteral(AbstractSignal signal) {
    if (signal instanceof SyntheticFunctionSignal) {
      return false;
    }
    
    if (signal instanceof NonPropagatingSignal) {
      return false;
    }

    if (!signal.isConstant()) {
      return false;
    }

    if (signal.getDeferredArgumentCount() > 0) {
      return false;
    }
    
    if (signal.loadBindingId() != null) {
      return false;
    }

    if (isChildOfUnknownFunctionSignal(signal)) {
      return false;
    }
    return true;
  }

  /**
   * Root signals with no parents are never compacted here. The effective dependencies must be
   * known (non-null) and number zero or one. A null from newInstance becomes an empty Optional.
   */
  private Optional<Signal> applySingleDependencyCompaction(AbstractSignal signal, Value evaluationResult) {
    if (signal.parents.isEmpty()) {
      return Optional.empty();
    }
    if (signal.effectiveDependencies() != null && signal.effectiveDependencies().size() < 2) {
      if (!eligibleForReplacementWithSynthetic(signal)) {
        return Optional.empty();
      }
      return Optional.ofNullable(CompactedGraphSignal.newInstance(signal, evaluationResult));
    }
    return Optional.empty();
  }

  /**
   * Only a live FunctionSignal whose update is not a FunctionCall qualifies, and it needs a
   * context and no rule-input, with or load binding id.
   */
  private boolean eligibleForReplacementWithSynthetic(AbstractSignal signal) {
    if (signal.isDefunct()) {
      return false;
    }
    if (signal.getDeferredArgumentCount() > 0) {
      return false; // we can only synthesize total functions
    }
    if (signal instanceof SyntheticFunctionSignal) {
      return false;
    }

    if (!(signal instanceof FunctionSignal)) {
      return false;
    }

    // function calls are not replaced with synthetic replacements
    if (((FunctionSignal) signal).update instanceof FunctionCall) {
      return false;
    }

    // a context is required for the proposed CompactedGraphSignal
    if (signal.context() == null) {
      return false;
    }

    return signal.ruleInputBindingId == null && signal.withBindingId() == null && signal.loadBindingId() == null;
  }

  /**
   * Only direct parents are examined, not ancestors further up.
   */
  private boolean isChildOfUnknownFunctionSignal(AbstractSignal signal) {
    for (Signal parent : signal.getParents()) {
      if (parent instanceof UnknownFunctionSignal) {
        return true;
      }
    }

    return false;
  }

  /**
   * Recursion continues up a branch only while onEffectiveDependencyDiscovery returns true, so a
   * false return stops the walk at that signal.
   */
  static void doEffectiveDependencyDiscovery(AbstractSignal signal, InputSignal inputSignal) {
    if(signal.onEffectiveDependencyDiscovery(inputSignal)) {
      for(Signal parent : signal.getParents()) {
        doEffectiveDependencyDiscovery(parent.cast(), inputSignal);
      }
    }
  }
}
