/*
 * Runtime exception for a failed type cast, holding the target and source types and an error code.
 * Every constructor ends in a superclass call, either directly or through the two protected String
 * constructors. Those pass the parameters as source name, then target name, then message, even
 * though the constructors take the target first. Only constructors given Type objects store them,
 * so after a Long-based constructor getFromType and getToType return null.
 */
package com.torneno.core.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Error occurred during type cast.
 *
 */
public class TypeCastException
    extends AppianRuntimeException
{
  private static final long serialVersionUID = 1L;

  private Type fromType;
  private Type toType;

  public TypeCastException(Type toType, Type fromType)
  {
    // The cast picks the String overload; a bare null would be ambiguous with the
    // TypeCastException and Throwable overloads.
    this(toType, fromType, (String) null);
  }

  public TypeCastException(Long toType, Long fromType)
  {
    this(toType, fromType, null);
  }

  public TypeCastException(Type toType, Type fromType, String message)
  {
    this(toType.getTypeName(), fromType.getTypeName(), message);
    this.toType = toType;
    this.fromType = fromType;
  }

  /**
   * Keeps the wrapped exception's error code but replaces its parameters with this pair's type
   * names.
   */
  public TypeCastException(Type toType, Type fromType, TypeCastException t)
  {
    super(t,
          t.getErrorCode(),
          new Object[] { toType.getTypeName(), fromType.getTypeName() });
    this.toType = toType;
    this.fromType = fromType;
  }

  public TypeCastException(Type toType, Type fromType, Throwable t)
  {
    super(t,
          ErrorCode.APPIAN_TYPE_CAST_EXCEPTION,
          new Object[] { toType.getTypeName(), fromType.getTypeName() });
    this.toType = toType;
    this.fromType = fromType;
  }

  public TypeCastException(ErrorCode errorCode, Type toType, Type fromType)
  {
    this(toType.getTypeName(), fromType.getTypeName(), errorCode);
    this.toType = toType;
    this.fromType = fromType;
  }

  public TypeCastException(Long toType, Long fromType, String message)
  {
    // A null Long becomes the text "null" through String.valueOf.
    this(String.valueOf(toType), String.valueOf(fromType), message);
  }

  protected TypeCastException(String toTypeMessage, String fromTypeMessage, String message)
  {
    super(ErrorCode.APPIAN_TYPE_CAST_EXCEPTION, new Object[] { fromTypeMessage, toTypeMessage, message });
  }

  protected TypeCastException(String toTypeMessage, String fromTypeMessage, ErrorCode errorCode)
  {
    super(errorCode, new Object[] { fromTypeMessage, toTypeMessage });
  }

  public Type getFromType()
  {
    return this.fromType;
  }

  public Type getToType()
  {
    return this.toType;
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
