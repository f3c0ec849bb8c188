/*
 * Base for signals marked constant at construction, which must therefore never receive change
 * propagation or have a dependency compacted; both hooks are final and throw
 * UnsupportedOperationException if reached.
 */
package com.torneno.core.expr.signal;

abstract class NonPropagatingSignal extends AbstractSignal {

  public NonPropagatingSignal(SignalBuilder builder) {
    super(builder);
    constant();
  }

  @Override
  public final void onChangePropagation0(PropagationContext propagationContext) {
    throw new UnsupportedOperationException("No signal should ever propagate changes to a " + getClass().getSimpleName());
  }

  @Override
  protected final void onDependencyCompacted(Signal defunct, Signal replacement) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " should not have any \"child\" signals. Child: " + defunct);
  }

}
