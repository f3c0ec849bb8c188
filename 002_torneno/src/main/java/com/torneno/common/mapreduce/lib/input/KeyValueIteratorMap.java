package com.torneno.common.mapreduce.lib.input;

import com.torneno.common.mapreduce.KeyValueIterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Walks the entries of a map in its iteration order. The entries are copied when the iterator is
 * made, so later changes to the map are not seen.
 */
public class KeyValueIteratorMap<KEY, VALUE> implements KeyValueIterator<KEY, VALUE> {
  private final Iterator<Map.Entry<KEY, VALUE>> entries;
  private Map.Entry<KEY, VALUE> current;

  public KeyValueIteratorMap(Map<KEY, VALUE> map) {
    this.entries = new ArrayList<Map.Entry<KEY, VALUE>>(map.entrySet()).iterator();
  }

  @Override
  public boolean nextKeyValue() {
    if (!entries.hasNext()) {
      current = null;
      return false;
    }
    current = entries.next();
    return true;
  }

  @Override
  public KEY getCurrentKey() {
    return current == null ? null : current.getKey();
  }

  @Override
  public VALUE getCurrentValue() {
    return current == null ? null : current.getValue();
  }
}
