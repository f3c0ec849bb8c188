/*
 * Reports a failed conversion between two types under the type-cast error code. Each public
 * constructor turns its Type names or Long ids into strings and ends in the protected constructor,
 * with a null message when none is given.
 */
package com.torneno.core.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class TypeCastException extends AppianRuntimeException {
  private static final long serialVersionUID = 1L;

  public TypeCastException(Type toType, Type fromType) { this(toType, fromType, null); }
  public TypeCastException(Long toType, Long fromType) { this(toType, fromType, null); }

  public TypeCastException(Type toType, Type fromType, String message) {
    this(toType.getTypeName(),fromType.getTypeName(), message);
  }

  public TypeCastException(Long toType, Long fromType, String message) {
    this(String.valueOf(toType), String.valueOf(fromType), message);
  }

  protected TypeCastException(String toTypeMessage, String fromTypeMessage, String message) {
    // The argument array puts the source type before the target, the reverse of the parameter
    // order.
    super(ErrorCode.APPIAN_TYPE_CAST_EXCEPTION, new Object[]{fromTypeMessage, toTypeMessage, message});
  }
}
