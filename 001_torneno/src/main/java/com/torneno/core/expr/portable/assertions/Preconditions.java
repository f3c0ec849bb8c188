package com.torneno.core.expr.portable.assertions;

/**
 * Checks of the arguments a method is given.
 */
public final class Preconditions {

  private Preconditions() {
  }

  /**
   * @return the reference, when it is not null
   * @throws NullPointerException with the message, when it is null
   */
  public static <T> T checkNotNull(T reference, Object errorMessage) {
    if (reference == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }
}
