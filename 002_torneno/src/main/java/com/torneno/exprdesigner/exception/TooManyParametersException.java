package com.torneno.exprdesigner.exception;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

/**
 * Thrown when an expression gives a function or rule more parameters than it takes.
 */
public class TooManyParametersException extends ExpressionRuntimeException {

  private static final long serialVersionUID = 1L;

  public TooManyParametersException(String message) {
    super(message);
  }
}
