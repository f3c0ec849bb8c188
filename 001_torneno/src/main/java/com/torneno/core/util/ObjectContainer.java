package com.torneno.core.util;

/**
 * Holds a reference to one object; implementations choose how strongly it is held.
 */
public interface ObjectContainer<O> {
  O get();
}
