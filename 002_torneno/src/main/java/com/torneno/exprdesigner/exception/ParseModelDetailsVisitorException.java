package com.torneno.exprdesigner.exception;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

/**
 * Thrown when the rule or function that computes the custom details of parse model nodes fails.
 */
public class ParseModelDetailsVisitorException extends ExpressionRuntimeException {

  private static final long serialVersionUID = 1L;

  public ParseModelDetailsVisitorException(Throwable cause) {
    super(cause);
  }
}
