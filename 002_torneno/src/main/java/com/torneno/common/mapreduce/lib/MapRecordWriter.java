package com.torneno.common.mapreduce.lib;

import com.torneno.common.mapreduce.MapOutput;

/**
 * Writes the mapper's pairs into the map output, grouped by key.
 */
public class MapRecordWriter<KEY, VALUE> {
  private final MapOutput<KEY, VALUE> mapOutput;

  public MapRecordWriter(MapOutput<KEY, VALUE> mapOutput) {
    this.mapOutput = mapOutput;
  }

  public void write(KEY key, VALUE value) {
    mapOutput.put(key, value);
  }
}
