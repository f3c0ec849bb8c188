package com.torneno.tracing;

import com.torneno.core.expr.tracing.AllowedSailFrameworkStringTags;

/**
 * Records spans and tags of the current trace. Implementations never let a tracing failure reach
 * the caller.
 */
public interface SafeTracer {

  /**
   * Starts a span that ends when the returned span is closed.
   */
  CloseableSpan createCloseableSpan(String operationName);

  /**
   * Starts a span only while debug tracing is enabled; otherwise the returned span records nothing.
   */
  CloseableSpan createDebugCloseableSpan(String operationName);

  /**
   * Tags the active span.
   */
  void setTag(String key, String value);

  void setTag(String key, Number value);

  void setTag(AllowedSailFrameworkStringTags key, String value);

  /**
   * The id of the current trace, or null when there is none.
   */
  String getTraceId();

  boolean isDebugEnabled();
}
