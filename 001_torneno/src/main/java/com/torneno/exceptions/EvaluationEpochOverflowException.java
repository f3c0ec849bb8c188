/*
 * Runtime error carrying the EVALUATION_EPOCH_OVERFLOW code and a wrapped cause, with no message
 * arguments.
 */
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class EvaluationEpochOverflowException extends AppianRuntimeException {
  public EvaluationEpochOverflowException(Throwable cause) {
    super(cause, ErrorCode.EVALUATION_EPOCH_OVERFLOW, new Object[0]);
  }
}
