package com.torneno.core.expr.signal;

/**
 * Implemented by objects that can produce a lifted counterpart of type T.
 */
public interface Liftable<T> {

  /**
   * Returns the lifted counterpart of this object.
   */
  public T lift();
}
