package com.torneno.ag;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;

/**
 * The properties of a user query that its filters may name.
 */
public final class UserQueryValidator {
  /**
   * The property that identifies a user: the user name.
   */
  public static final PropertyDescriptor ID = new PropertyDescriptor(Type.USERNAME, "username");

  private UserQueryValidator() {
  }
}
