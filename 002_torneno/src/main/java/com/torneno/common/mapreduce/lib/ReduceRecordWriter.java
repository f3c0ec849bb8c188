package com.torneno.common.mapreduce.lib;

import com.torneno.common.mapreduce.Output;

/**
 * Writes the reducer's results into the work's output.
 */
public class ReduceRecordWriter<KEY, VALUE> {
  private final Output<KEY, VALUE> output;

  public ReduceRecordWriter(Output<KEY, VALUE> output) {
    this.output = output;
  }

  public void write(KEY key, VALUE value) {
    output.put(key, value);
  }
}
