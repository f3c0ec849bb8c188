package com.torneno.core.expr;

/**
 *  A type safe cache key that symbolicly correlates to a specific Object.
 */
public final class ObjectCacheKey<T> {
  private final String keyName;

  private ObjectCacheKey(String keyName) {
    this.keyName = keyName;
  }

  @Override
  public String toString() {
    return "cacheKey:" + keyName + "@" + System.identityHashCode(this);
  }

  /**
   * There is no equals or hashCode override, so two keys with the same name are different keys;
   * toString shows the identity hash to tell them apart.
   */
  public static final <T> ObjectCacheKey<T> of(String keyName) {
    return new ObjectCacheKey<T>(keyName);
  }
}
