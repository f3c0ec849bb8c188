package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.Id;

public class AppianScriptException extends ExpressionRuntimeException {

  private static final long serialVersionUID = 1L;

  public AppianScriptException(Exception e) {
    super(e);
  }

  public AppianScriptException(String s) {
    super(s);
  }

  /**
   * Create an application exception, including a message and a causal exception.
   *
   * @param s
   *          - A brief message describing the exception, more specific than what 
   *          the original exception provides.
   * @param e
   *          - The causal exception
   */
  public AppianScriptException(String s, Exception e) {
    // Keeps the display name transformation on, which is the default for this constructor.
    this(s, e, false);
  }

  /**
   * Create an application exception, including a message and a causal exception.
   *
   * @param s
   *          - A brief message describing the exception, more specific than what
   *          the original exception provides.
   * @param e
   *          - The causal exception
   * @param skipDisplayNameTransformation
   *          - Whether the display name to actual name transformation should be skipped.
   */
  public AppianScriptException(String s, Exception e, boolean skipDisplayNameTransformation) {
    super(e, s, skipDisplayNameTransformation);
  }

  /**
   * Wrap an exception that is not an ExpressionRuntimeException in an AppianScriptException with the
   * given span and function. An ExpressionRuntimeException is decorated with the span and function
   * only when an id is given.
   */
  public static ExpressionRuntimeException convert(Exception cause, ExpressionRuntimeException.SpanProvider spanProvider, Id id) {
    ExpressionRuntimeException convertedException;
    // An existing ExpressionRuntimeException is never wrapped again, so callers keep its type and
    // any location it already has.
    if (cause instanceof ExpressionRuntimeException) {
      convertedException = decorateException((ExpressionRuntimeException) cause, spanProvider, id);
    }
    else {
      convertedException = wrapException(cause, spanProvider, id);
    }
    return convertedException;
  }

  private static ExpressionRuntimeException wrapException(Exception cause, ExpressionRuntimeException.SpanProvider spanProvider, Id id) {
    ExpressionRuntimeException annotatedException;
    String message = cause.getMessage();
    // Only a non-empty message is passed on. Otherwise the cause-only constructor is used, so an
    // empty string is never set as the message.
    if (message != null && message.length() > 0) {
      annotatedException = new AppianScriptException(message, cause).inSpan(spanProvider).inFunction(id);
    }
    else {
      annotatedException = new AppianScriptException(cause).inSpan(spanProvider).inFunction(id);
    }
    return annotatedException;
  }

  private static ExpressionRuntimeException decorateException(ExpressionRuntimeException ex, SpanProvider spanProvider, Id id) {
    // Without an id, the exception comes back untouched, and any span provider is ignored too. So
    // decoration happens only when both a span and a function can be attached.
    if (id == null) {
      return ex;
    }

    // The result of the chained calls is returned, not the original reference, so callers must use
    // the returned exception.
    return ex.inSpan(spanProvider).inFunction(id);
  }

}
