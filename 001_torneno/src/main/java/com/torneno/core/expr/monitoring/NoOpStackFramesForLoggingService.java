/*
 * Ignores the call site and returns a new zero-length array on each call.
 */
package com.torneno.core.expr.monitoring;

/**
 * Returns an empty stack trace.
 */
public class NoOpStackFramesForLoggingService implements StackFramesForLoggingService {

  @Override
  public StackTraceElement[] getStackTrace(CallSiteInfo callSiteInfo) {
    return new StackTraceElement[0];
  }
  
}
