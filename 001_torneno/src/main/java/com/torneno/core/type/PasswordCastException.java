/*
 * A cast failure whose source is always the password type; the second constructor adds a message
 * and passes both types by name.
 */
package com.torneno.core.type;

import com.torneno.core.expr.portable.Type;

public class PasswordCastException extends TypeCastException {

  public PasswordCastException(Type toType) {
    super(toType, Type.PASSWORD, (String) null);
  }

  public PasswordCastException(Type toType, String message) {
    super(toType.getTypeName(), Type.PASSWORD.getTypeName(), message);
  }
}
