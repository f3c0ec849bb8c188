package com.appian.core.collections;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

/**
 * Stands in for the maker's collection helpers (com.appian.core.collections), which no registry
 * serves: builds maps from collections of values.
 */
public final class Maps2 {
  private Maps2() {
  }

  /**
   * An immutable map holding, for each value, the key function's result mapped to the value
   * function's result. Two values with the same key are rejected.
   */
  public static <E, K, V> ImmutableMap<K, V> newImmutableMap(Iterable<? extends E> values,
      Function<? super E, ? extends K> keyFunction, Function<? super E, ? extends V> valueFunction) {
    ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
    for (E value : values) {
      builder.put(keyFunction.apply(value), valueFunction.apply(value));
    }
    return builder.build();
  }
}
