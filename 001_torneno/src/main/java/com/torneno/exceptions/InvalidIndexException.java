package com.torneno.exceptions;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * This occurs when a string index is not allowed for a given type
 */
public class InvalidIndexException extends ExpressionRuntimeException {
  public InvalidIndexException(String stringIndex, Type type) {
    // The rejected index string and the type become the error code's message arguments.
    super(ErrorCode.INVALID_STRING_INDEX, stringIndex, type);
  }
}
