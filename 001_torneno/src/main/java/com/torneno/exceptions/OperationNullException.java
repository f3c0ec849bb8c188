/*
 * Expression runtime error for an operation on a null value; the caller's error code and arguments
 * pass straight through.
 */
package com.torneno.exceptions;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Operation with null value
 */
public class OperationNullException extends ExpressionRuntimeException {

  public OperationNullException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }

}
