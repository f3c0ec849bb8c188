package com.torneno.exprdesigner.exception;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

/**
 * Thrown when an expression calls a rule the expression designer cannot find.
 */
public class InvalidRuleException extends ExpressionRuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidRuleException(String message) {
    super(message);
  }
}
