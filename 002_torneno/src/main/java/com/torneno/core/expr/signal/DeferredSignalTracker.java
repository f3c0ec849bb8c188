package com.torneno.core.expr.signal;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks signals that have been created via deferral, or the root signals for rule bodies that evaluate to a constant.
 * <p>
 * Signals tracked by this instance exist in the Tree hierarchy.
 * <p>
 * During compaction, these signals can become lazily reachable if their parents are compacted away.  This instance
 * tracks these remaining signals that have no parents.  When a propagation cycle arrives, these signals can be touched
 * and replay recently propagated values to any reachable signals that were orphaned during compaction.
 */
final class DeferredSignalTracker implements Serializable {
  /**
   * A signal that is registered as a constant rule body is first removed from this set.
   */
  private final Set<Signal> unevaluatedDeferredSignals = new HashSet<>();
  private final Set<Signal> constantRuleBodySignals = new HashSet<>();

  /**
   * Registering the same signal twice fails the precondition.
   */
  public void registerDeferredSignal(Signal signal) {
    boolean newRegistration = unevaluatedDeferredSignals.add(signal);

    SignalPreconditions.checkArgument(newRegistration, "Deferred signal already registered: %s", signal);
  }

  public void deregisterDeferredSignal(Signal signal) {
    boolean wasRegistered = unevaluatedDeferredSignals.remove(signal);

    SignalPreconditions.checkArgument(wasRegistered, "Cannot deregister a signal that was not registered: %s", signal);
  }

  /**
   * The removal is silent if the rule was never registered as unevaluated. The rule must not
   * already be constant.
   */
  public void registerRuleWithConstantBody(Signal ruleSignal) {
    // a rule may be registered after being registered as unevaluated (if not determined by deferral)
    unevaluatedDeferredSignals.remove(ruleSignal);

    SignalPreconditions.checkArgument(!ruleSignal.isConstant(), "Rule is already constant, should not be registered: " + ruleSignal);

    boolean newRegistration = constantRuleBodySignals.add(ruleSignal);

    SignalPreconditions.checkArgument(newRegistration, "Constant rule body already registered: %s", ruleSignal);
  }

  public void touchAll(PropagationCycleId propagationCycleId) {
    touchAll(propagationCycleId, unevaluatedDeferredSignals);
    touchAll(propagationCycleId, constantRuleBodySignals);
  }

  /**
   * Only connected signals created before this cycle are touched. Touched signals stay registered
   * and can be touched again in later cycles.
   */
  private void touchAll(PropagationCycleId propagationCycleId, Set<Signal> signals) {
    signals.stream()
      .filter(s -> !s.<AbstractSignal>cast().isDisconnected() && s.<AbstractSignal>cast().createdBefore(propagationCycleId))
      .forEach(s -> {
        // An UnknownFunctionSignal replays to its delegate instead of sending itself.
        if (s instanceof UnknownFunctionSignal) {
          s.<UnknownFunctionSignal>cast().replayPropagationsToDelegate(false, propagationCycleId);
        }
        else {
          try {
            // Sends changed=false, so dependants complete their round without being forced to
            // reevaluate.
            s.<AbstractSignal> cast().send(false, propagationCycleId);
          } catch (PropagationToDefunctSignalError e) {
            // leafs on lambdas may end up being defunct, in which case the exception is ignored
          }
        }
    });
  }

  /**
   * Should only be called when the entire signal forest is being reset.
   */
  public void reset() {
    unevaluatedDeferredSignals.clear();
    constantRuleBodySignals.clear();
  }
}
