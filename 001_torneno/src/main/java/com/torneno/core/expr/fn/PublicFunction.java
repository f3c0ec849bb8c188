package com.torneno.core.expr.fn;

/**
 * A function that can be invoked by any user, not only from system rules, so it can be registered
 * outside the sys domain.
 */
public abstract class PublicFunction extends Function {

  @Override
  public boolean isSystemOnly() {
    return false;
  }
}
