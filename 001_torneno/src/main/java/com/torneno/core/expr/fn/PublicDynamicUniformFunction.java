package com.torneno.core.expr.fn;

/**
 * A {@link DynamicUniformFunction} that can be invoked by any user, not only from system rules.
 *
 * @param <S> the argument element type
 * @param <T> the result element type
 */
public abstract class PublicDynamicUniformFunction<S, T> extends DynamicUniformFunction<S, T> {

  @Override
  public boolean isSystemOnly() {
    return false;
  }
}
