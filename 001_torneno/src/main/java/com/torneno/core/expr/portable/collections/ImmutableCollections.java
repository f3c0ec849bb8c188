package com.torneno.core.expr.portable.collections;

import java.util.Set;

/**
 * Makes collections that cannot be changed.
 */
public final class ImmutableCollections {

  private ImmutableCollections() {
  }

  @SafeVarargs
  public static <E> Set<E> setOf(E... elements) {
    return ImmutableSet.ofArray(elements);
  }
}
