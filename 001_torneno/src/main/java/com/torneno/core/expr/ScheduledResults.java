/*
 * Collects one AbstractScheduled slot per subtree of a split point and hands out their results by
 * index. Schedule fills the Builder in two passes. First each parallel tree gets its own
 * ListOfScheduledCallable and slot. Then setSerialResults deals every remaining tree round-robin
 * across those lists. Building registers parallelCount active parallel threads on the context, and
 * close releases the same count, so an instance should be closed, for example with
 * try-with-resources, once its results are read.
 */
package com.torneno.core.expr;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class ScheduledResults implements AutoCloseable {
  private final AbstractScheduled[] result;
  private final AppianScriptContext context;
  private final int parallelCount;


  public ScheduledResults(Builder builder) {
    this.result = builder.result;
    this.parallelCount = builder.parallelCount;
    this.context = builder.context;
    // Serial evaluation never sets parallelCount, so it stays 0 and neither this nor close touches
    // the context's thread count.
    if (parallelCount != 0) {
      context.incrementActiveParallelThreadsForEvaluation(parallelCount);
    }
  }


  /**
   *  
   * Gets {@link ScheduledResult} from the underlying {@link AbstractScheduled} as-is and records performance stats.
   * @param index
   * @param context
   * 
   * @return instance of {@link ScheduledResult}, or {@code null} if nothing is scheduled at {@code index}
   * 
   * @throws ExecutionException
   * @throws InterruptedException
   */
  public ScheduledResult getScheduledResultAt(final int index, final AppianScriptContext context) throws ExecutionException, InterruptedException {
    // A null slot means nothing was scheduled at that index.
    if (result[index] == null) {
      return null;
    }

    final ScheduledResult scheduledResult = result[index].getScheduledResult();
    // Each call adds the result's elapsed time and one work instance to the top context, so
    // reading the same index twice records it twice.
    final AppianScriptContextTop topContext = context.getAppianTopParent();
    topContext.recordParallelFutureEvaluationMs(scheduledResult.getElapsedMillis());
    topContext.recordParallelWorkInstance();
    return scheduledResult;
  }


  public int size() {
    return result.length;
  }


  @Override
  public String toString() {
    if (result == null) {
      return "null result";
    }
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < result.length; i++) {
      if (i != 0) {
        sb.append(',');
      }
      final AbstractScheduled scheduled = result[i];
      sb.append((scheduled != null) ? scheduled.toString() : "null");
    }
    return sb.toString();
  }

  // releases the parallel thread count taken for this evaluation
  @Override
  public void close() throws Exception {
    if (parallelCount != 0) {
      context.decrementActiveParallelThreadsForEvaluation(parallelCount);
    }
  }


  public static class Builder {
    private AbstractScheduled[] result;
    private int parallelCount;
    private AppianScriptContext context;


    /**
     * The slot array has one entry per subtree. parallelCount starts at 0 until setParallelCount
     * is called.
     */
    public Builder(AppianScriptContext context, int count) {
      this.context = context;
      this.result = new AbstractScheduled[count];
    }


    public Builder setScheduledAt(final int index, AbstractScheduled scheduled) {
      result[index] = scheduled;
      return this;
    }


    public Builder setParallelCount(int parallelCount) {
      this.parallelCount = parallelCount;
      return this;
    }


    public Builder setSerialResults(
        final Schedule.TreeData treeData,
        final AbstractScheduledFactory scheduledFactory,
        final int count,
        final List<ListOfScheduledCallable> distributionList,
        final int distributionListSize) {

      // Cycles over distributionList, including list 0, which runs on the calling thread.
      int listIndex = 0;
      for (int i = 0; i < count; i++) {
        // Slots already filled by the parallel pass are skipped; only empty slots get a new
        // scheduled item.
        if (result[i] == null) {
          final ListOfScheduledCallable listOfScheduledCallable = distributionList.get(listIndex);
          MetricsTrackingState[] metricsTrackingStates = treeData.getMetricsTrackingStates();
          final AbstractScheduled s = scheduledFactory.getScheduled(
              listOfScheduledCallable, 
              treeData.getEvalPaths()[i],
              context, 
              treeData.getTrees()[i], 
              i,
              metricsTrackingStates == null ? MetricsTrackingState.ON : metricsTrackingStates[i]);

          result[i] = s;
          listOfScheduledCallable.add(s);
          // For example, with 2 lists and empty slots 2, 3 and 4, the trees go to lists 0, 1 and
          // 0.
          if (++listIndex >= distributionListSize) {
            listIndex = 0;
          }
        }
      }
      return this;
    }


    public ScheduledResults build() {
      return new ScheduledResults(this);
    }
  }
}
