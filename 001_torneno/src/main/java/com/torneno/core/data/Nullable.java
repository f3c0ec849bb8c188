package com.torneno.core.data;

/**
 * Data that can stand for the null value of its type.
 */
public interface Nullable {
  boolean isNull();
}
