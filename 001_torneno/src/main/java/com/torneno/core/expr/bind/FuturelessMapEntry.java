package com.torneno.core.expr.bind;

import java.util.Map;

/**
 * An entry of bindings whose value was stored as a Future, holding the value the Future gave. Setting
 * its value writes through to the bindings' map.
 */
final class FuturelessMapEntry<K, V> implements Map.Entry<K, V> {

  private final Map<K, Object> map;
  private final K key;
  private V value;

  /**
   * The map, key and value come from a raw map, so their types are taken on trust.
   */
  @SuppressWarnings("unchecked")
  FuturelessMapEntry(Map<?, ?> map, Object key, Object value) {
    this.map = (Map<K, Object>) map;
    this.key = (K) key;
    this.value = (V) value;
  }

  @Override
  public K getKey() {
    return key;
  }

  @Override
  public V getValue() {
    return value;
  }

  @Override
  public V setValue(V newValue) {
    V oldValue = value;
    map.put(key, newValue);
    value = newValue;
    return oldValue;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Map.Entry)) {
      return false;
    }
    Map.Entry<?, ?> other = (Map.Entry<?, ?>) o;
    return (key == null ? other.getKey() == null : key.equals(other.getKey()))
        && (value == null ? other.getValue() == null : value.equals(other.getValue()));
  }

  @Override
  public int hashCode() {
    return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
