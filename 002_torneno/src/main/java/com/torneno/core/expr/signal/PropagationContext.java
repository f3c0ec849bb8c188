package com.torneno.core.expr.signal;

import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

/**
 * Transient objects passed from signal to signal when a signal indicates status change
 * (either the output has changed or has not) and asks the parent to continue the propagation.
 */
final class PropagationContext implements Serializable {


  /** Indicates whether the "parent" signal has changed **/
  private final boolean changed;

  /** reference to changed signal (to retrieve memoValue) **/
  private final Signal invokedBy;

  /**
   * Id of the propagation cycle. Ids are ordered so changes can be ordered based on
   * signal propagation.
   **/
  private final PropagationCycleId propagationCycleId;

  public PropagationContext(boolean changed, Signal invokedBy, PropagationCycleId propagationCycleId) {
    this.changed = changed;
    this.invokedBy = invokedBy;
    this.propagationCycleId = propagationCycleId;
  }

  public boolean isChanged() {
    return changed;
  }

  public Signal getInvokedBy() {
    return invokedBy;
  }
  
  @Override
  public String toString() {
    return "PropagationContext [changed=" + changed + ", invokedBy=" + invokedBy + ", propagationCycleId=" + propagationCycleId + "]";
  }

  public Value memoValue() {
    return getInvokedBy().<AbstractSignal>cast().memoValue();
  }

  public PropagationCycleId getPropagationCycleId() {
    return propagationCycleId;
  }
  
  /**
   * Typical usage is:
   * onChangePropagation(context.propagate(signal));
   */
  public PropagationContext propagate(Signal signal) {
    return new PropagationContext(isChanged(), signal, getPropagationCycleId());
  }

}
