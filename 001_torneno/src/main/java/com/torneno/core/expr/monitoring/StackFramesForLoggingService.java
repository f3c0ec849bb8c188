package com.torneno.core.expr.monitoring;

/**
 * Gives the stack frames to log for a call site of an expression.
 */
public interface StackFramesForLoggingService {
  StackTraceElement[] getStackTrace(CallSiteInfo callSiteInfo);
}
