package com.torneno.common.mapreduce;

import com.torneno.common.mapreduce.lib.MapRecordWriter;

/**
 * The map step: {@link #map} is called for each input pair and writes any number of output pairs
 * to the context, which groups them by key for the reducer.
 */
public abstract class Mapper<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

  public class Context {
    private final Work.WorkSetup setup;
    private final KeyValueIterator<KEYIN, VALUEIN> input;
    private final MapRecordWriter<KEYOUT, VALUEOUT> writer;

    public Context(Work.WorkSetup setup, KeyValueIterator<KEYIN, VALUEIN> input, MapRecordWriter<KEYOUT, VALUEOUT> writer) {
      this.setup = setup;
      this.input = input;
      this.writer = writer;
    }

    public Work.WorkSetup getWorkSetup() {
      return setup;
    }

    public boolean nextKeyValue() {
      return input.nextKeyValue();
    }

    public KEYIN getCurrentKey() {
      return input.getCurrentKey();
    }

    public VALUEIN getCurrentValue() {
      return input.getCurrentValue();
    }

    public void write(KEYOUT key, VALUEOUT value) {
      writer.write(key, value);
    }
  }

  protected abstract void map(KEYIN key, VALUEIN value, Context context) throws Exception;

  /**
   * Maps every input pair in turn, in the calling thread.
   */
  public void run(Context context) throws Exception {
    while (context.nextKeyValue()) {
      map(context.getCurrentKey(), context.getCurrentValue(), context);
    }
  }
}
