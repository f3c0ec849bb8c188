package com.torneno.exceptions;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Thrown when an evaluation uses more memory than it is allowed and is aborted. Once aborted, the
 * rest of the evaluation yields {@link #DEFAULT_ERROR_VALUE} instead of evaluating.
 */
@SuppressWarnings("serial")
public class InsufficientResourceException extends AppianRuntimeException {

  /**
   * The null value every tree of an aborted evaluation returns.
   */
  @SuppressWarnings("rawtypes")
  public static final Value DEFAULT_ERROR_VALUE = Type.NULL.valueOf(null);

  public InsufficientResourceException() {
    super(ErrorCode.EXPRESSION_EVALUATION_LIMIT_EXCEEDED);
  }
}
