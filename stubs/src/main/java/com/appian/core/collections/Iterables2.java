package com.appian.core.collections;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.ArrayList;

/**
 * Stands in for the maker's collection helpers (com.appian.core.collections), which no registry
 * serves: maps the elements of iterables through a function.
 */
public final class Iterables2 {
  private Iterables2() {
  }

  /**
   * A view of the function's result for each element, worked out as it is read.
   */
  public static <F, T> Iterable<T> select(Iterable<F> from, Function<? super F, ? extends T> function) {
    return Iterables.transform(from, function);
  }

  /**
   * A new list holding the function's result for each element, in order.
   */
  public static <F, T> ArrayList<T> transformIntoNewArrayList(Iterable<? extends F> from, Function<? super F, ? extends T> function) {
    ArrayList<T> result = new ArrayList<T>();
    for (F f : from) {
      result.add(function.apply(f));
    }
    return result;
  }
}
