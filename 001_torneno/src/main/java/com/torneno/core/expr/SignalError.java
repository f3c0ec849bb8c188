package com.torneno.core.expr;

/**
 * A signal thrown to carry control out of a deep evaluation to the frame that catches it, not a
 * failure: evaluation passes it on untouched, and it records no stack trace.
 */
@SuppressWarnings("serial")
public abstract class SignalError extends Error {

  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }
}
