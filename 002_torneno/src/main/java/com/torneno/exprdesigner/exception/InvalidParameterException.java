package com.torneno.exprdesigner.exception;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

/**
 * Thrown when an expression gives a function or rule a parameter it does not have.
 */
public class InvalidParameterException extends ExpressionRuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidParameterException(String message) {
    super(message);
  }
}
