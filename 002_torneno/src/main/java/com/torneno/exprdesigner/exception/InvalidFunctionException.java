package com.torneno.exprdesigner.exception;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

/**
 * Thrown when an expression calls a function the expression designer does not know.
 */
public class InvalidFunctionException extends ExpressionRuntimeException {

  private static final long serialVersionUID = 1L;

  public InvalidFunctionException(String message) {
    super(message);
  }
}
