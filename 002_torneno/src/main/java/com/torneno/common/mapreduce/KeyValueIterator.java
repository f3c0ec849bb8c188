package com.torneno.common.mapreduce;

/**
 * Walks key/value pairs one at a time: nextKeyValue moves to the next pair, and the getters read
 * the pair it moved to.
 */
public interface KeyValueIterator<KEY, VALUE> {
  /**
   * @return false when there is no further pair
   */
  boolean nextKeyValue();

  KEY getCurrentKey();

  VALUE getCurrentValue();
}
