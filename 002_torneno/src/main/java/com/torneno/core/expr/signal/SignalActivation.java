package com.torneno.core.expr.signal;

/**
 * Encapsulates operations that result in turning a {@link Signal} on and off.
 */
public interface SignalActivation {

  /**
   * Turns the given signal on. deactivate is the counterpart, and neither reports whether the
   * state actually changed.
   */
  void activate(Signal s);

  void deactivate(Signal s);
}
