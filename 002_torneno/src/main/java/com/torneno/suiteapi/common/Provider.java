package com.torneno.suiteapi.common;

/**
 * Supplies an instance of T when asked.
 */
public interface Provider<T> {
  T get();
}
