package com.torneno.core;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Runtime exception that contains an error code and
 * optional arguments to fill that error code.
 */
public class BindRuntimeException extends ExpressionRuntimeException {

  public BindRuntimeException(ErrorCode errorCode, Object... args) {
    super(errorCode, args);
  }

  /**
   * Same as the other constructor, but also keeps the underlying cause.
   */
  public BindRuntimeException(Throwable cause, ErrorCode errorCode, Object... args) {
    super(cause, errorCode, args);
  }
}
