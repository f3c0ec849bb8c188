/*
 * Collects map-phase output by grouping values under their keys, keeping keys in first-insertion
 * order and each key's values in arrival order. A read-write lock lets readers query keys, size or
 * emptiness together, while put holds exclusive access. Null keys are ignored.
 */
package com.torneno.common.mapreduce;

import com.torneno.common.mapreduce.lib.input.KeyValueIteratorMap;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class MapOutput<KEY, VALUE> {
  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  private final Lock read = lock.readLock();
  private final Lock write = lock.writeLock();

  // Values for each key are kept in insertion order
  final LinkedHashMap<KEY, Collection<VALUE>> data = new LinkedHashMap<KEY, Collection<VALUE>>();

  public boolean containsKey(Object key) {
    read.lock();
    try {
      return data.containsKey(key);
    } finally {
      read.unlock();
    }
  }

  public KeyValueIterator<KEY, ? extends Iterable<VALUE>> getKeyValueIterator() {
    read.lock();
    try {
      return new KeyValueIteratorMap<>(data);
    } finally {
      read.unlock();
    }
  }

  public boolean isEmpty() {
    read.lock();
    try {
      return data.isEmpty();
    } finally {
      read.unlock();
    }
  }

  @SuppressWarnings("rawtypes")
  public Set keySet() {
    read.lock();
    try {
      return data.keySet();
    } finally {
      read.unlock();
    }
  }

  public void put(KEY key, VALUE value) {
    if (null == key) {
      return;
    }

    write.lock();
    try {
      // An existing key with a list gets the value appended; re-putting the key does not move it,
      // since LinkedHashMap keeps the first insertion position. put("a",1), put("b",2), put("a",3)
      // gives a=[1,3], b=[2].
      if (data.containsKey(key)) {
        Collection<VALUE> values = data.get(key);
        if (null != values) {
          values.add(value);
          data.put(key, values);
          return;
        }
      }

      // Reached for a new key or one mapped to null; either way it gets a fresh one-element list.
      LinkedList<VALUE> values = new LinkedList<VALUE>();
      values.add(value);
      data.put(key, values);
    } finally {
      write.unlock();
    }

  }

  public int size() {
    read.lock();
    try {
      return data.size();
    } finally {
      read.unlock();
    }
  }

  public Iterable<Collection<VALUE>> values() {
    read.lock();
    try {
      return data.values();
    } finally {
      read.unlock();
    }
  }
}
