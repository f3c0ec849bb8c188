/*
 * Error that puts the rejected item into its message and keeps that item for retrieval and
 * comparison.
 */
package com.torneno.core.expr.exceptions;

import java.util.Objects;

public final class ConstantModeRuntimeException extends ExpressionRuntimeException {
  private String details;

  public ConstantModeRuntimeException(String details) {
    super("Cannot use [" + details + "] in constant mode expression evaluation");
    this.details = details;
  }

  public String getDetails() {
    return this.details;
  }

  @Override
  public int hashCode() {
    // Combines the parent's hash with the details, so equal instances hash alike.
    return super.hashCode() + 27 * Objects.hash(details);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null) {
      return false;
    }
    // Uses an exact class check, not instanceof, so both sides must be this concrete type.
    if (o.getClass() != ConstantModeRuntimeException.class) {
      return false;
    }
    ConstantModeRuntimeException other = (ConstantModeRuntimeException) o;
    return super.equals(o) && Objects.equals(details, other.details);
  }
}
