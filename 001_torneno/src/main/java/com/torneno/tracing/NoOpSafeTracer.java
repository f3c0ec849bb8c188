/*
 * A singleton tracer that records nothing. Both span factories return one shared span whose close
 * does nothing, all three tag setters drop their input, there is no trace id, and debug is always
 * reported off.
 */
package com.torneno.tracing;

import com.torneno.core.expr.tracing.AllowedSailFrameworkStringTags;

/**
 * A tracer that records nothing, for environments without tracing.
 */
public final class NoOpSafeTracer implements SafeTracer {

  public static final NoOpSafeTracer INSTANCE = new NoOpSafeTracer();

  /**
   * It holds no state, so this one instance can serve every caller and every try-with-resources
   * block.
   */
  private static final CloseableSpan NO_OP_SPAN = () -> { };

  private NoOpSafeTracer() {
  }

  @Override
  public CloseableSpan createCloseableSpan(String operationName) {
    return NO_OP_SPAN;
  }

  @Override
  public CloseableSpan createDebugCloseableSpan(String operationName) {
    return NO_OP_SPAN;
  }

  @Override
  public void setTag(String key, String value) {
  }

  @Override
  public void setTag(String key, Number value) {
  }

  @Override
  public void setTag(AllowedSailFrameworkStringTags key, String value) {
  }

  @Override
  public String getTraceId() {
    return null;
  }

  @Override
  public boolean isDebugEnabled() {
    return false;
  }
}
