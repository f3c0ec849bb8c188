package com.torneno.core.op;

/**
 * One shared instance is thrown without a stack trace, so throwing it records no trace.
 */
public class IgnoredRuntimeException extends RuntimeException {

  static void signal() {
    throw ignoredRuntimeException;
  }

  /**
   * The stack trace is never filled in, as a single shared instance is thrown.
   */
  @Override
  public synchronized Throwable fillInStackTrace() {
    return this;
  }

  // Shared instance thrown by signal().
  private static final IgnoredRuntimeException ignoredRuntimeException = new IgnoredRuntimeException();
}
