package com.torneno.common.mapreduce.lib.output;

import com.torneno.common.mapreduce.KeyValueIterator;
import com.torneno.common.mapreduce.Output;
import com.torneno.common.mapreduce.lib.input.KeyValueIteratorMap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the reduce results in memory in the order they were written; a key written again keeps
 * its place and takes the new value.
 */
public class OutputCollector<KEY, VALUE> implements Output<KEY, VALUE> {
  private final Map<KEY, VALUE> data = new LinkedHashMap<KEY, VALUE>();

  @Override
  public synchronized void put(KEY key, VALUE value) {
    data.put(key, value);
  }

  @Override
  public synchronized KeyValueIterator<KEY, VALUE> getKeyValueIterator() {
    return new KeyValueIteratorMap<KEY, VALUE>(data);
  }
}
