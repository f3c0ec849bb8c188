package com.torneno.common.mapreduce;

/**
 * Where the reduce step writes its results, one value per key.
 */
public interface Output<KEY, VALUE> {
  void put(KEY key, VALUE value);

  KeyValueIterator<KEY, VALUE> getKeyValueIterator();
}
