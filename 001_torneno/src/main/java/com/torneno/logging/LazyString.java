/*
 * Defers building a string until get() or toString() is called, and runs the supplier again on
 * every call without caching.
 */
package com.torneno.logging;

import java.util.function.Supplier;

public class LazyString implements Supplier<String> {

  private final Supplier<String> s;

  public static LazyString lazyString(Supplier<String> lazyString) {
    return new LazyString(lazyString);
  }

  LazyString(Supplier<String> s) {
    this.s = s;
  }

  @Override
  public String get() {
    return s.get();
  }

  @Override
  public String toString() {
    return s.get();
  }
}
