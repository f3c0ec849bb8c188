package com.torneno.core.expr.signal;

/**
 * Signals a change propagated to a signal that has been compacted. Zombified signals can still hold values
 * of children that are no longer reachable from the context root.
 * 
 * The stack trace is not filled in.
 */
final class PropagationToDefunctSignalError extends Error {
  
  public PropagationToDefunctSignalError(String message) {
    super(message);
  }

  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }

}
