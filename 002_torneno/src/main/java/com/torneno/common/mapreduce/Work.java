/*
 * Runs one map-reduce job in memory: a WorkSetup subclass supplies the mapper, reducer, input and
 * output, and submit maps every input pair into a shared MapOutput, then reduces the grouped
 * values into the output collector and returns it. Without explicit input, the input is built from
 * analytics services exposed by the locator.
 */
package com.torneno.common.mapreduce;

import com.torneno.common.mapreduce.lib.MapRecordWriter;
import com.torneno.common.mapreduce.lib.ReduceRecordWriter;
import com.torneno.common.mapreduce.lib.input.KeyValueIteratorMap;
import com.torneno.common.mapreduce.lib.output.OutputCollector;
import com.torneno.process.common.service.ProcessAnalyticsLocator;

import java.util.HashMap;
import java.util.Map;

public class Work<KEY, VALUE> {
  WorkSetup setup;

  public Work(Work.WorkSetup setup) {
    this.setup = setup;
  }

  /**
   * Each public constructor sets either the locator or the input and leaves the other null; output
   * defaults to a new OutputCollector.
   */
  public static abstract class WorkSetup {
    private final ProcessAnalyticsLocator locator;
    private final KeyValueIterator input;
    private final Output output;
    private MapOutput mapOutput;
    /**
     * Consulted only when input is null: true maps over every analytics service, false over one
     * random service.
     */
    public boolean allAnalyticsEngines = true;

    public WorkSetup(ProcessAnalyticsLocator locator) {
      this(locator, new OutputCollector());
    }

    public WorkSetup(KeyValueIterator input) {
      this(input, new OutputCollector());
    }

    public WorkSetup(ProcessAnalyticsLocator locator, Output output) {
      this(output, locator, null);
    }

    public WorkSetup(KeyValueIterator input, Output output) {
      this(output, null, input);
    }

    private WorkSetup(Output output, ProcessAnalyticsLocator locator, KeyValueIterator input) {
      this.output = output;
      this.locator = locator;
      this.input = input;

      // Each setup starts with its own MapOutput; setMapOutput replaces it before submit.
      this.mapOutput = new MapOutput();
    }

    public abstract Mapper getMapper();

    public abstract Reducer getReducer();

    public MapOutput getMapOutput() {
      return mapOutput;
    }

    public void setMapOutput(MapOutput mapOutput) {
      this.mapOutput = mapOutput;
    }

    public final ProcessAnalyticsLocator getServiceLocator() {
      return locator;
    }

    public final KeyValueIterator getInput() {
      return input;
    }

    public final Output getOutputCollector() {
      return output;
    }

    public final boolean getPropertyAllAnalyticsEngines() {
      return allAnalyticsEngines;
    }

    public final void setPropertyAllAnalyticsEngines(boolean flag) {
      allAnalyticsEngines = flag;
    }
  }

  @SuppressWarnings("unchecked")
  public Output<KEY, VALUE> submit() throws Exception {
    // Without explicit input, map over all analytics services or a single random one
    KeyValueIterator input = setup.getInput();
    // Input is null only for setups built from a locator, so the locator is available in both
    // branches below.
    if (null == input) {
      if (setup.getPropertyAllAnalyticsEngines()) {
        input = new KeyValueIteratorMap<>(setup.getServiceLocator().getAnalyticsServicesMap());
      } else {
        Map.Entry service = setup.getServiceLocator().getRandomAnalyticsServiceEntry();
        // Wraps the single random service in a one-entry map so it goes through the same iterator
        // type as the full service map.
        HashMap singleService = new HashMap<>(1);
        singleService.put(service.getKey(), service.getValue());
        input = new KeyValueIteratorMap<>(singleService);
      }
    }

    Mapper mapper = setup.getMapper();
    MapOutput mapOutput = setup.getMapOutput();
    Mapper.Context mapContext = mapper.new Context(setup, input, new MapRecordWriter(mapOutput));
    // The mapper runs to completion before the reducer is built, so the reducer sees every group
    // complete.
    mapper.run(mapContext);

    Reducer reducer = setup.getReducer();
    Output reduceOutput = setup.getOutputCollector();
    Reducer.Context reduceContext = reducer.new Context(setup, mapOutput.getKeyValueIterator(), new ReduceRecordWriter(reduceOutput));
    reducer.run(reduceContext);

    // Neither the MapOutput nor the output is reset here, so submitting the same setup again adds
    // to earlier values.
    return reduceOutput;
  }

}
