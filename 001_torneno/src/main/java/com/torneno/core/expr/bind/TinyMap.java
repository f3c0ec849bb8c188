package com.torneno.core.expr.bind;

import com.torneno.core.expr.ConcurrentHashMapSupportingNull;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A map initialized as a single key/value pair to avoid allocation overhead.
 * It switches to a {@link ConcurrentHashMapSupportingNull} once it is modified
 * in any way other than replacing the value of its single key.
 */
final class TinyMap<K,V> implements Map<K,V>, Serializable {
  private static final long serialVersionUID = 1L;

  // Reads are lock-free; the single entry is only replaced or discarded under the lock.
  private volatile K k;
  private volatile V v;
  private volatile Map<K,V> map;

  public TinyMap(K key, V value) {
    this.k = key;
    this.v = value;
  }

  /**
   * Publishes a map holding the single pair, then clears the pair; from then on all access goes
   * through the map. The map is assigned only after it holds the pair, and readers read k and v
   * before map.
   */
  private Map<K,V> materialize() {
    if (this.map == null) {
      synchronized (this) {
        // Do a dcl read.
        if (this.map == null) {
          final Map<K,V> m = new ConcurrentHashMapSupportingNull<>();
          m.put(k, v);
          this.map = m;
          k = null;
          v = null;
        }
      }
    }
    return this.map;
  }

  private static boolean eq(/*$Nullable*/ Object x, /*$Nullable*/ Object y) {
    return (x == null) ? (y == null) : x.equals(y);
  }

  ///////////////////////////////////////////////////////////////////////////
  // For read-only operations, we must not produce stale reads,
  // and we must not use a lock (which would slow down these popular operations).
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public int size() {
    // The unmaterialized form always holds exactly one entry, even when its key or value is null;
    // only a materialized map can be empty or larger.
    return (map != null) ? map.size() : 1;
  }

  @Override
  public boolean isEmpty() {
    return (map != null) ? map.isEmpty() : false;
  }

  @Override
  public boolean containsKey(/*$Nullable*/ Object key) {
    K keyRef = k;
    Map<K,V> mapRef = this.map;
    return (mapRef != null) ? mapRef.containsKey(key) : eq(key, keyRef);
  }

  @Override
  public boolean containsValue(/*$Nullable*/ Object value) {
    V valueRef = v;
    Map<K,V> mapRef = this.map;
    return (mapRef != null) ? mapRef.containsValue(value) : eq(value, valueRef);
  }

  @Override
  public V get(/*$Nullable*/ Object key) {
    K keyRef = k;
    V valueRef = v;
    Map<K,V> mapRef = this.map;
    return (mapRef != null) ? mapRef.get(key) : (eq(keyRef, key) ? valueRef : null);
  }

  @Override
  public Set<K> keySet() {
    // Before materializing, these views are immutable singletons, so removing through them throws
    // instead of materializing, and later puts do not show in them.
    K keyRef = k;
    Map<K,V> mapRef = this.map;
    return (mapRef != null) ? mapRef.keySet() : Collections.singleton(keyRef);
  }

  @Override
  public Set<Entry<K,V>> entrySet() {
    K keyRef = k;
    V valueRef = v;
    Map<K,V> mapRef = this.map;
    return (mapRef != null) ? mapRef.entrySet() : Collections.singleton(new AbstractMap.SimpleImmutableEntry<>(keyRef, valueRef));
  }

  @Override
  public Collection<V> values() {
    V valueRef = v;
    Map<K,V> mapRef = this.map;
    return (mapRef != null) ? mapRef.values() : Collections.singleton(valueRef);
  }

  ///////////////////////////////////////////////////////////////////////////
  // For potentially mutating operations, we may need to materialize the map.
  ///////////////////////////////////////////////////////////////////////////

  @Override
  public V put(K key, V value) {
    K keyRef = k;
    V valueRef = v;
    Map<K,V> mapRef = this.map;

    if (mapRef != null) {
      return mapRef.put(key, value);
    }

    // If the map has not been materialized, and the key is the same,
    // then we'll update the value without materializing the map.
    // If either of these changes, then we must materialize to avoid losing data!
    synchronized (this) {
      // Check again under the lock: another thread may have materialized since the snapshot, and
      // then the pair is stale.
      if (this.map == null && eq(keyRef, key)) {
        V oldValue = valueRef;
        this.v = value;
        return oldValue;
      }
    }
    // A different key needs a second entry, so the map is materialized first; e.g. new TinyMap(a,
    // 1) then put(b, 2) ends with size 2.
    return materialize().put(key, value);
  }

  @Override
  public V remove(Object key) {
    // Always materializes, even when nothing changes; after clear() or removing the single key,
    // size() reports the map's 0.
    return materialize().remove(key);
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m) {
    materialize().putAll(m);
  }

  @Override
  public void clear() {
    materialize().clear();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TinyMap)) {
      return false;
    }

    K keyRef = k;
    V valueRef = v;
    Map<K,V> mapRef = this.map;

    final TinyMap<?,?> other = (TinyMap<?,?>) o;
    Object otherKeyRef = other.k;
    Object otherValueRef = other.v;
    Map<?,?> otherMapRef = other.map;

    if (mapRef != null && otherMapRef != null) {
      return mapRef.equals(otherMapRef);
    }

    if (mapRef == null && otherMapRef == null) {
      return eq(keyRef, otherKeyRef) && eq(valueRef, otherValueRef);
    }

    // Mixed forms: a one-entry map equals the pair only if it maps the pair's key to an equal
    // value.
    if (mapRef == null) {
      if (otherMapRef.size() != 1) {
        return false;
      }
      Object otherValueRef2 = otherMapRef.get(keyRef);
      return otherMapRef.containsKey(keyRef) && eq(valueRef, otherValueRef2);
    }

    if (mapRef.size() != 1) {
      return false;
    }
    Object valueRef2 = mapRef.get(otherKeyRef);
    return mapRef.containsKey(otherKeyRef) && eq(valueRef2, otherValueRef);
  }

  @Override
  public int hashCode() {
    K keyRef = k;
    V valueRef = v;
    Map<K,V> mapRef = this.map;

    // Key hash XOR value hash is the Map.Entry rule, and a one-entry map's hash is that of its
    // entry, so both forms hash alike.
    return (mapRef != null)
            ? mapRef.hashCode()
            : ((keyRef != null ? keyRef.hashCode() : 0) ^ (valueRef != null ? valueRef.hashCode() : 0));
  }

  @Override
  public String toString() {
    K keyRef = k;
    V valueRef = v;
    Map<K,V> mapRef = this.map;

    return (mapRef != null) ? mapRef.toString() : "[" + keyRef + "=" + valueRef + "]";
  }
}
