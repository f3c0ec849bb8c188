package com.torneno.core.expr.portable;

/**
 * A value that can stand for its shared, interned form under a configuration.
 *
 * @param <V> the type of the interned form
 * @param <C> the configuration the interned form must satisfy
 */
public interface Internable<V, C> {

  /**
   * @return the interned form for the configuration: a new one made from this value, or, for a
   *         value that is interned already, this value itself once it is checked against the
   *         configuration
   * @throws IllegalArgumentException if the value does not satisfy the configuration
   */
  V internValue(C config);
}
