/*
 * Lets a concurrent map hold null keys and values: every key and value goes through the private
 * converters, which swap null for a shared sentinel on the way in and back on the way out.
 * Single-entry operations delegate straight to the backing map, keeping its atomic behaviour.
 * keySet, values and entrySet build fresh copies with nulls restored, and putAll between two such
 * maps copies sentinel-form entries as they are.
 */
package com.torneno.core.expr.bind;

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
 * A concurrent hash map that supports null keys and values.  Null keys and values
 * are mapped to null sentinel instances in the backing map.
 */
public class ConcurrentHashMapSupportingNull<K, V> implements ConcurrentMap<K, V>, Serializable {

  private static final long serialVersionUID = 1L;
  
  /**
   * One shared marker; the converters test with instanceof, so a separately created or
   * deserialized NullSentinel is treated the same way.
   */
  private static final NullSentinel NULL_SENTINEL = new NullSentinel();

  /**
   * Raw type because it holds sentinels next to real K and V objects; only the converters should
   * touch its contents.
   */
  private final ConcurrentMap map;
  
  public ConcurrentHashMapSupportingNull(ConcurrentMap<K, V> concurrentMap) {
    // The given map is used as is, not copied, so anything written to it directly bypasses the
    // null conversion.
    map = PortablePreconditions.checkNotNull(concurrentMap, "concurrentMap");
  }
  
  public ConcurrentHashMapSupportingNull() {
    this(new ConcurrentHashMap());
  }

  @Override
  public int size() {
    return map.size();
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    return map.containsKey(nullKeyToNullSentinel(key));
  }

  @Override
  public boolean containsValue(Object value) {
    // containsValue(null) searches for the sentinel.
    return map.containsValue(nullValueToNullSentinel(value));
  }

  @Override
  public V get(Object key) {
    // Returns null both for a missing key and for a key mapped to null; use containsKey to tell
    // them apart.
    return nullSentinelToNullValue(map.get(nullKeyToNullSentinel(key)));
  }

  @Override
  public V put(final K key, final V value) {
    return nullSentinelToNullValue(map.put(nullKeyToNullSentinel(key), nullValueToNullSentinel(value)));
  }

  @Override
  public V remove(Object key) {
    return nullSentinelToNullValue(map.remove(nullKeyToNullSentinel(key)));
  }

  @Override
  public void putAll(final Map m) {
    // Both maps already hold sentinel form, so entries are copied without converting.
    if (m instanceof ConcurrentHashMapSupportingNull) {
      ConcurrentHashMapSupportingNull concurrentHashMapSupportingNull = (ConcurrentHashMapSupportingNull) m;
      map.putAll(concurrentHashMapSupportingNull.map);
    } else {
      Set<Entry> entries = m.entrySet();
      for (Entry entry : entries) {
        Object key = entry.getKey();
        Object value = entry.getValue();
        // Other maps may hold real nulls, so each entry goes through put to be converted.
        put((K) key, (V) value);
      }
    }
  }
  
  @Override
  public void clear() {
    map.clear();
  }

  @Override
  public Set keySet() {
    // Snapshot copy: removing from the returned set leaves this map unchanged, and later puts do
    // not appear in it.
    Set target = new LinkedHashSet();
    Collection source = map.keySet();
    for (Object key : source) {
      target.add(nullSentinelToNullKey(key));
    }
    return target;
  }

  @Override
  public Collection values() {
    // Snapshot list; repeated values, including several nulls, are all kept.
    List target = new ArrayList();
    Collection source = map.values();
    for (Object value : source) {
      target.add(nullSentinelToNullValue(value));
    }
    return target;
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    // Snapshot of read-only entries whose setValue throws, so entries cannot write back into the
    // map.
    LinkedHashSet<Entry<K, V>> target = new LinkedHashSet();
    Collection source = map.entrySet();
    for (Object e : source) {
      Entry entry = (Entry) e;
      target.add(new SimpleMapEntry(nullSentinelToNullKey(entry.getKey()), nullSentinelToNullValue(entry.getValue())));
    }
    return target;
  }

  @Override
  public V putIfAbsent(K key, V value) {
    // A null return means either the key was absent or it was already mapped to null.
    return nullSentinelToNullValue(map.putIfAbsent(nullKeyToNullSentinel(key), nullValueToNullSentinel(value)));
  }
  
  /**
   * Sets the key/value only if the key does not already exist.  This is an alternative to
   * {@link #putIfAbsent(Object, Object)} when the return value isn't needed.  See {@link ConcurrentMap#putIfAbsent(Object, Object)}
   * javadoc.
   * 
   * @param key the key to set the value for.
   * @param value the value to set for the key.
   */
  public void setIfAbsent(K key, V value) {
    map.putIfAbsent(nullKeyToNullSentinel(key), nullValueToNullSentinel(value));
  }
  
  @Override
  public boolean remove(Object key, Object value) {
    // Passing null as the value removes the key only if it is currently mapped to null.
    return map.remove(nullKeyToNullSentinel(key), nullValueToNullSentinel(value));
  }
  
  @Override
  public boolean replace(K key, V oldValue, V newValue) {
    // Both old and new values may be null; the comparison is done on their sentinel form.
    return map.replace(nullKeyToNullSentinel(key), nullValueToNullSentinel(oldValue), nullValueToNullSentinel(newValue));
  }

  @Override
  public V replace(K key, V value) {
    return nullSentinelToNullValue(map.replace(nullKeyToNullSentinel(key), nullValueToNullSentinel(value)));
  }

  private V nullSentinelToNullValue(Object o) {
    return o instanceof NullSentinel ? null : (V) o;
  }

  private K nullSentinelToNullKey(Object o) {
    return o instanceof NullSentinel ? null : (K) o;
  }

  private Object nullValueToNullSentinel(Object o) {
    return o != null ? o : NULL_SENTINEL;
  }

  private Object nullKeyToNullSentinel(Object o) {
    return o != null ? o : NULL_SENTINEL;
  }
  
  /**
   * Read-only entry used only by entrySet; equals matches only another SimpleMapEntry with equal
   * key and value.
   */
  private static class SimpleMapEntry<K, V> implements Map.Entry<K, V> {
    private final K key;
    private final V value;

    public SimpleMapEntry(K key, V value) {
      this.key = key;
      this.value = value;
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
    public V setValue(V value) {
      throw new UnsupportedOperationException("SimpleMapEntry does not support put");
    }
    
    public String toString() {
      return "[" + key + "=" + value + "]";
    }
    
    public int hashCode() {
      return PortableHashCodeBuilder.hash(key, value);
    }
    
    public boolean equals(Object o) {
      if (!(o instanceof SimpleMapEntry)) {
        return false;
      }
      
      SimpleMapEntry other = (SimpleMapEntry) o;
      if (!Objects.equals(key, other.key)) {
        return false;
      }
      
      return Objects.equals(value, other.value);
    }
  }
  
  @Override
  public String toString() {
    // Shows the backing map, so nulls print as the sentinel object rather than as null.
    return map.toString();
  }
  
  @Override
  public int hashCode() {
    return map.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    // Equal only to another instance of this class whose backing map is equal; a plain Map with
    // the same contents is never equal.
    if (!(o instanceof ConcurrentHashMapSupportingNull)) {
      return false;
    }
    
    ConcurrentHashMapSupportingNull other = (ConcurrentHashMapSupportingNull) o;
    return map.equals(other.map);
  }

}
