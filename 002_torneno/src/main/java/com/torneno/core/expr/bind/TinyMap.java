/*
 * Stores one key-value pair in two fields and switches to a backing HashMap the first time a put
 * brings a different key, or when any remove, putAll or clear runs. Each read checks whether map
 * is null; if it is, the answer comes from singleKey and singleValue, and otherwise the call goes
 * straight to the HashMap. materialize is the one-way switch, and after it runs the single fields
 * are nulled and no longer used. Until the switch the map reports size 1, so its entry cannot be
 * removed without first moving to a HashMap.
 */
package com.torneno.core.expr.bind;

import com.google.common.annotations.VisibleForTesting;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A tiny map for a single entry. Holds the entry in fields until a second key or a structural
 * change requires a backing {@link HashMap}.
 */
@VisibleForTesting
final class TinyMap<K, V> implements Map<K, V>, Serializable {
  private static final long serialVersionUID = 1L;
  /**
   * Null until materialize runs; once set, it is never reset, and its being non-null marks HashMap
   * mode.
   */
  private Map<K, V> map;
  private K singleKey;
  private V singleValue;

  public TinyMap(K key, V value) {
    this.singleKey = key;
    this.singleValue = value;
  }

  /**
   * Fills a fresh HashMap before assigning it to map, then clears the single fields; once map is
   * set, later calls do nothing.
   */
  private void materialize() {
    if (map == null) {
      Map<K, V> tmp = new HashMap<K, V>();
      tmp.put(singleKey, singleValue);
      map = tmp;
      singleKey = null;
      singleValue = null;
    }
  }

  private static boolean eq(Object x, Object y) {
    return x == null ? y == null : x.equals(y);
  }

  @Override
  public int size() {
    return map != null ? map.size() : 1;
  }

  @Override
  public boolean isEmpty() {
    // Before the switch the one entry is always present, so the map can only become empty after
    // remove or clear has moved it to a HashMap.
    return map != null ? map.isEmpty() : false;
  }

  @Override
  public boolean containsKey(Object k) {
    return map != null ? map.containsKey(k) : eq(k, singleKey);
  }

  @Override
  public boolean containsValue(Object v) {
    return map != null ? map.containsValue(v) : eq(v, singleValue);
  }

  @Override
  public V get(Object k) {
    return map != null ? map.get(k) : (eq(singleKey, k) ? singleValue : null);
  }

  @Override
  public Set<K> keySet() {
    // The singleton set cannot be modified, unlike the HashMap key set returned after the switch.
    return map != null ? map.keySet() : Collections.singleton(singleKey);
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    return map != null ? map.entrySet() : Collections.singleton((Entry<K, V>) new AbstractMap.SimpleImmutableEntry<K, V>(
        singleKey, singleValue));
  }

  @Override
  public Collection<V> values() {
    // snapshot fields
    final V v = singleValue;
    final Map<K, V> m = map;
    return m != null ? m.values() : Collections.<V> singleton(v);
  }

  /**
   * A put for the same key, null included, stays in single mode and returns the old value; e.g.
   * new TinyMap("a",1).put("a",2) returns 1 and keeps size 1, while put("b",2) switches to a
   * HashMap and size becomes 2.
   */
  @Override
  public V put(K k, V v) {
    // snapshot fields
    final K sk = singleKey;
    final V sv = singleValue;
    final Map<K, V> m = map;

    if (m == null) {
      if (eq(sk, k)) {
        singleValue = v;
        return sv; // old v
      }
      materialize();
    }
    return map.put(k, v);
  }

  @Override
  public V remove(Object k) {
    // Switches to a HashMap even when the key is absent.
    materialize();
    return map.remove(k);
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m) {
    materialize();
    map.putAll(m);
  }

  @Override
  public void clear() {
    materialize();
    map.clear();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TinyMap)) {
      return false;
    }

    @SuppressWarnings("unchecked")
    TinyMap<K, V> that = (TinyMap<K, V>) o;

    // snapshot all fields of both this and that
    final K sk1 = singleKey;
    final V sv1 = singleValue;
    final Map<K, V> m1 = map;

    final K sk2 = that.singleKey;
    final V sv2 = that.singleValue;
    final Map<K, V> m2 = that.map;

    // When only one side has switched, its HashMap must hold exactly one entry matching the other
    // side; e.g. single a=1 equals a switched {a=1} but not {a=1, b=2}.
    if (m1 != null && m2 != null) {
      return m1.equals(m2);
    } else if (m1 == null && m2 == null) {
      return eq(sk1, sk2) && eq(sv1, sv2);
    } else if (m1 == null) {
      if (m2.size() != 1) {
        return false;
      }
      V thatValue = m2.get(sk1);
      return m2.containsKey(sk1) && eq(sv1, thatValue);
    } else {
      if (m1.size() != 1) {
        return false;
      }
      V thatValue = m1.get(sk2);
      return m1.containsKey(sk2) && eq(thatValue, sv2);
    }
  }

  @Override
  public int hashCode() {
    // Single mode uses key hash XOR value hash, which is what HashMap gives for a one-entry map,
    // so equal contents hash alike in both modes.
    return map != null ? map.hashCode() : (singleKey != null ? singleKey.hashCode() : 0)
        ^ (singleValue != null ? singleValue.hashCode() : 0);
  }

  @Override
  public String toString() {
    // Single mode prints square brackets, e.g. [a=1], while HashMap mode prints {a=1}.
    return map != null ? map.toString() : "[" + singleKey + "=" + singleValue + "]";
  }
}
