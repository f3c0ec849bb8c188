/*
 * Turns an exception raised while a function runs into an ExpressionRuntimeException tagged with a
 * source span and a function id. convert sends exceptions that are already
 * ExpressionRuntimeException to decorateException and wraps any other kind in a new
 * AppianScriptException. The wrapping path carries over the cause's message when it has one.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.Id;

public class AppianScriptException extends ExpressionRuntimeException {
  private static final long serialVersionUID = 1L;

  public AppianScriptException(Exception e) {
    super(e);
  }

  public AppianScriptException(String msg) {
    super(msg);
  }

  public AppianScriptException(String msg, Exception e) {
    super(e, msg);
  }

  public static ExpressionRuntimeException convert(
      Exception e,
      SpanProvider spanProvider,
      Id functionId) {
    ExpressionRuntimeException convertedException;
    if (e instanceof ExpressionRuntimeException) {
      convertedException = decorateException((ExpressionRuntimeException) e, spanProvider, functionId);
    } else {
      convertedException = wrapException(e, spanProvider, functionId);
    }
    return convertedException;
  }

  private static ExpressionRuntimeException wrapException(
      Exception e,
      SpanProvider spanProvider,
      Id functionId) {
    ExpressionRuntimeException annotatedException;
    String msg = e.getMessage();
    // A null or empty message uses the cause-only constructor instead of passing a blank message.
    if (msg == null || msg.length() <= 0) {
      annotatedException = new AppianScriptException(e).inSpan(spanProvider).inFunction(functionId);
    } else {
      annotatedException = new AppianScriptException(msg, e).inSpan(spanProvider).inFunction(functionId);
    }
    return annotatedException;
  }

  private static ExpressionRuntimeException decorateException(
      ExpressionRuntimeException excp,
      SpanProvider spanProvider,
      Id functionId) {
    // A null functionId returns the exception as it came, with no span added either.
    return functionId == null ? excp : excp.inSpan(spanProvider).inFunction(functionId);
  }
}
