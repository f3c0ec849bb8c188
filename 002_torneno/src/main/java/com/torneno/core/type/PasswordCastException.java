/*
 * Signals a failed cast whose source is the password type. It passes Type.PASSWORD to
 * TypeCastException as the from type.
 */
package com.torneno.core.type;

import com.torneno.core.expr.portable.Type;

public class PasswordCastException extends TypeCastException {
  public PasswordCastException(Type toType) { super(toType, Type.PASSWORD, null); }
  public PasswordCastException(Type toType, String message) { super(toType.getTypeName(), Type.PASSWORD.getTypeName(), message); }
}
