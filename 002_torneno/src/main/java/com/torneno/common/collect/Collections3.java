package com.torneno.common.collect;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Static helpers for collections that Guava does not offer.
 */
public final class Collections3 {
  private Collections3() {
  }

  /**
   * True for a null collection or one with no elements.
   */
  public static boolean isNullOrEmpty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  /**
   * Applies the function to each element into a new mutable HashSet.
   */
  public static <F, T> Set<T> transformIntoNewHashSet(Collection<? extends F> from, Function<? super F, ? extends T> function) {
    return transformInto(from, function, new HashSet<T>());
  }

  /**
   * Applies the function to each element into a new mutable set that keeps the source order.
   */
  public static <F, T> Set<T> transformIntoNewLinkedHashSet(Collection<? extends F> from, Function<? super F, ? extends T> function) {
    return transformInto(from, function, new LinkedHashSet<T>());
  }

  private static <F, T> Set<T> transformInto(Collection<? extends F> from, Function<? super F, ? extends T> function, Set<T> to) {
    for (F element : from) {
      to.add(function.apply(element));
    }
    return to;
  }
}
