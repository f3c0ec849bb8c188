package com.torneno.common.mapreduce;

import com.torneno.common.mapreduce.lib.ReduceRecordWriter;

/**
 * The reduce step: {@link #reduce} is called once for each key of the map output, with all the
 * values mapped to that key, and writes its results to the context.
 */
public abstract class Reducer<KEYIN, VALUEIN, KEYOUT, VALUEOUT> {

  public class Context {
    private final Work.WorkSetup setup;
    private final KeyValueIterator<KEYIN, ? extends Iterable<VALUEIN>> input;
    private final ReduceRecordWriter<KEYOUT, VALUEOUT> writer;

    public Context(Work.WorkSetup setup, KeyValueIterator<KEYIN, ? extends Iterable<VALUEIN>> input,
        ReduceRecordWriter<KEYOUT, VALUEOUT> writer) {
      this.setup = setup;
      this.input = input;
      this.writer = writer;
    }

    public Work.WorkSetup getWorkSetup() {
      return setup;
    }

    public boolean nextKey() {
      return input.nextKeyValue();
    }

    public KEYIN getCurrentKey() {
      return input.getCurrentKey();
    }

    public Iterable<VALUEIN> getValues() {
      return input.getCurrentValue();
    }

    public void write(KEYOUT key, VALUEOUT value) {
      writer.write(key, value);
    }
  }

  protected abstract void reduce(KEYIN key, Iterable<VALUEIN> values, Context context) throws Exception;

  /**
   * Reduces every key in turn, in the calling thread.
   */
  public void run(Context context) throws Exception {
    while (context.nextKey()) {
      reduce(context.getCurrentKey(), context.getValues(), context);
    }
  }
}
