/*
 * Wraps a ConcurrentMap so callers can store null keys and values. A null key or value going in is
 * swapped for one shared NullSentinel, and a sentinel coming out is swapped back to null.
 * Single-key operations such as get, put, putIfAbsent, remove and replace pass converted arguments
 * straight to the wrapped map, so they are exactly as atomic as that map makes them. keySet,
 * values and entrySet instead build new collections from the wrapped map's current contents, so
 * they are snapshots that neither write back nor follow later changes.
 */
package com.torneno.core.expr;

import com.torneno.core.util.PortableHashCodeBuilder;
import com.torneno.core.util.PortablePreconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Concurrent hash map allowing null keys/values. It's implemented as a facade on top of an
 * underlying concurrent map. The facade maintains a special sentinel object, that maps to and from
 * nulls in the underlying map, thus getting around the "no nulls" restriction of the underlying map.
 */
public class ConcurrentHashMapSupportingNull<K, V> implements ConcurrentMap<K, V>, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Static, so every instance uses the same sentinel object; this is what lets putAll copy raw
   * entries from another instance without converting them.
   */
  private static final NullSentinel NULL_SENTINEL = new NullSentinel();

  /**
   * Raw type because it holds sentinels alongside K and V objects; through this class's methods it
   * never receives a null key or value.
   */
  private final ConcurrentMap map;

  /** Create a new instance from the specified concurrent map. */
  public ConcurrentHashMapSupportingNull(final ConcurrentMap<K, V> concurrentMap) {
    this.map = PortablePreconditions.checkNotNull(concurrentMap, "concurrentMap");
  }

  /** Create a new instance based on a plain ConcurrentHashMap. */
  public ConcurrentHashMapSupportingNull() {
    this(new ConcurrentHashMap<K, V>());
  }

  public int size() {
    return map.size();
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public boolean containsKey(final Object key) {
    return map.containsKey(nullKeyToNullSentinel(key));
  }

  public boolean containsValue(final Object value) {
    return map.containsValue(nullValueToNullSentinel(value));
  }

  public V get(final Object key) {
    // A null result means either that the key is absent or that it maps to null; containsKey tells
    // the two apart.
    return this.<V>nullSentinelToNullValue(map.get(nullKeyToNullSentinel(key)));
  }

  public V put(final K key, final V value) {
    // The previous value has its sentinel turned back to null, so a null return is ambiguous in
    // the same way as get.
    return this.<V>nullSentinelToNullValue(map.put(nullKeyToNullSentinel(key), nullValueToNullSentinel(value)));
  }

  public V remove(final Object key) {
    return this.<V>nullSentinelToNullValue(map.remove(nullKeyToNullSentinel(key)));
  }

  public void putAll(final Map m) {
    // Another instance already stores nulls as the shared sentinel, so its raw entries are copied
    // in one call with no conversion.
    if (m instanceof ConcurrentHashMapSupportingNull) {
      final ConcurrentHashMapSupportingNull concurrentHashMapSupportingNull = (ConcurrentHashMapSupportingNull) m;
      map.putAll(concurrentHashMapSupportingNull.map);
    } else {

      // Any other map may hold real nulls, so each entry goes through put to be converted; the
      // casts to K and V are unchecked.
      final Set<Map.Entry> entries = m.entrySet();
      for (final Map.Entry entry : entries) {
        final Object key = entry.getKey();
        final Object value = entry.getValue();
        this.put((K) key, (V) value);
      }
    }
  }

  public void clear() {
    map.clear();
  }

  public Set keySet() {
    // LinkedHashSet keeps the wrapped map's iteration order, and a sentinel key comes back as a
    // single null element.
    final Set target = new LinkedHashSet();
    final Collection source = map.keySet();
    for (final Object key : source) {
      target.add(nullSentinelToNullKey(key));
    }
    return target;
  }

  public Collection values() {
    // A list rather than a set, so repeated values, including several nulls, are all kept.
    final List target = new ArrayList();
    final Collection source = map.values();
    for (final Object value : source) {
      target.add(nullSentinelToNullValue(value));
    }
    return target;
  }

  public Set<Map.Entry<K, V>> entrySet() {
    final LinkedHashSet<Map.Entry<K, V>> target = new LinkedHashSet<Map.Entry<K, V>>();
    final Set<Map.Entry> source = map.entrySet();
    for (final Map.Entry entry : source) {
      // Each entry is an immutable copy whose setValue throws, so values must be changed through
      // put or replace.
      target.add(new SimpleMapEntry<K, V>(
        this.<K>nullSentinelToNullKey(entry.getKey()),
        this.<V>nullSentinelToNullValue(entry.getValue())));
    }
    return target;
  }

  public V putIfAbsent(final K key, final V value) {
    return this.<V>nullSentinelToNullValue(map.putIfAbsent(nullKeyToNullSentinel(key), nullValueToNullSentinel(value)));
  }

  public void setIfAbsent(final K key, final V value) {
    // Same as putIfAbsent except that the previous value is not returned.
    map.putIfAbsent(nullKeyToNullSentinel(key), nullValueToNullSentinel(value));
  }

  public boolean remove(final Object key, final Object value) {
    // The expected value is converted too, so remove(k, null) removes k only when it currently
    // maps to null.
    return map.remove(nullKeyToNullSentinel(key), nullValueToNullSentinel(value));
  }

  public boolean replace(final K key, final V oldValue, final V newValue) {
    // replace(k, null, v) succeeds only when k currently maps to null; a null newValue is stored
    // as the sentinel.
    return map.replace(nullKeyToNullSentinel(key), nullValueToNullSentinel(oldValue), nullValueToNullSentinel(newValue));
  }

  public V replace(final K key, final V value) {
    return this.<V>nullSentinelToNullValue(map.replace(nullKeyToNullSentinel(key), nullValueToNullSentinel(value)));
  }

  @SuppressWarnings("unchecked")
  private <V> V nullSentinelToNullValue(final Object o) {
    // Matches by type rather than by identity, so any NullSentinel object, not only NULL_SENTINEL,
    // reads back as null.
    return (o instanceof NullSentinel) ? null : (V) o;
  }

  @SuppressWarnings("unchecked")
  private <K> K nullSentinelToNullKey(final Object o) {
    return (o instanceof NullSentinel) ? null : (K) o;
  }

  private Object nullValueToNullSentinel(final Object o) {
    return (o != null) ? o : NULL_SENTINEL;
  }

  private Object nullKeyToNullSentinel(final Object o) {
    return (o != null) ? o : NULL_SENTINEL;
  }

  private static class SimpleMapEntry<K, V> implements Map.Entry<K, V> {
    private final K key;
    private final V value;

    public SimpleMapEntry(final K key, final V value) {
      this.key = key;
      this.value = value;
    }

    public K getKey() {
      return key;
    }

    public V getValue() {
      return value;
    }

    public V setValue(final V value) {
      throw new UnsupportedOperationException("SimpleMapEntry does not support put");
    }

    @Override
    public String toString() {
      return "[" + key + "=" + value + "]";
    }

    @Override
    public int hashCode() {
      // The hash uses key and value together, matching equals below, which compares the same two
      // fields with null-safe Objects.equals; equals only accepts another SimpleMapEntry.
      return PortableHashCodeBuilder.hash(key, value);
    }

    @Override
    public boolean equals(final Object o) {
      if (!(o instanceof SimpleMapEntry)) {
        return false;
      }
      final SimpleMapEntry other = (SimpleMapEntry) o;
      if (!Objects.equals(key, other.key)) {
        return false;
      }
      if (!Objects.equals(value, other.value)) {
        return false;
      }
      return true;
    }
  }

  @Override
  public String toString() {
    // toString, hashCode and equals all work on the wrapped map's raw contents with sentinels left
    // in place, and two wrappers are equal exactly when their wrapped maps are equal.
    return map.toString();
  }

  @Override
  public int hashCode() {
    return map.hashCode();
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof ConcurrentHashMapSupportingNull)) {
      return false;
    }
    final ConcurrentHashMapSupportingNull other = (ConcurrentHashMapSupportingNull) o;
    return map.equals(other.map);
  }
}
