/*
 * Accumulates counts and timings for smart-service activity executions under one label. recordData
 * feeds a Metric of total times and four atomic counters: initiator, designer, chained and
 * lingering runs. reset clears all of them. SmartServiceColumn marks each column for the trace,
 * summary or details level, and each of the three layouts passes every column plus one level to
 * AbstractLogLayout. getTraceLine builds a row for a single execution from the trace columns.
 * getValueForColumn returns the aggregated values, looked up by constant name.
 */
package com.torneno.common.monitoring;

import com.torneno.suiteapi.process.ActivityProperties;
import com.torneno.suiteapi.process.ProcessModelProperties;
import com.torneno.suiteapi.process.ProcessProperties;
import com.torneno.suiteapi.process.framework.ActivityExecutionMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class SmartServicesAggregatedData extends AggregatedData<SmartServicesLoggingData> {

  /**
   * AtomicLong increments are not lost when recordData runs on several threads at once.
   */
  private AtomicLong initiatorCount = new AtomicLong();
  private AtomicLong designerCount = new AtomicLong();
  private AtomicLong chainedCount = new AtomicLong();
  private AtomicLong quickTaskCount = new AtomicLong();
  private Metric totalTime = new Metric();
  /**
   * Returned as the SMART_SERVICE_NAME value, for example summary for the collector's shared
   * instance or the activity class name for a details entry.
   */
  private final String label;

  public SmartServicesAggregatedData(String label) {
    super();
    this.label = label;
  }

  /**
   * Please note that DETAILS columns should be only ones that are grouping columns in the logs (as they determine the key) and
   * have obvious values that can be calculated directly from loggingData object.
   */
  public enum SmartServiceColumn implements AggregatedColumn {
    SMART_SERVICE_NAME ("Activity Name", true, false, true), //The only trace column with a value in getValueForColumn; the other trace columns return null there.
    PROCESS_MODEL_ID ("Process Model ID", true, false, false),
    PROCESS_ID ("Process ID", true, false, false),
    USERNAME ("Username", true, false, false),
    RUN_BY_INITIATOR ("Run by Initiator", true, false, false),
    RUN_BY_DESIGNER ("Run by Designer", true, false, false),
    RUN_IN_ACTIVITY_CHAIN ("Run in Activity Chain", true, false, false),
    RUN_AS_QUICK_TASK ("Run as Quick Task", true, false, false),
    TOTAL_TIME ("Total Time", true, false, false),
    TOTAL_COUNT ("Total Count", false, true, true),
    TOTAL_MEAN ("Mean Total Time (ms)", false, true, true),
    INITIATOR_COUNT ("Initiator Count", false, true, true),
    DESIGNER_COUNT ("Designer Count", false, true, true),
    CHAINED_COUNT ("Chained Count", false, true, true),
    QUICK_TASK_COUNT ("Quick Task Count", false, true, true),
    TOTAL_MIN ("Minimum Total Time (ms)", false, true, true),
    TOTAL_MAX ("Maximum Total Time (ms)", false, true, true);

    private final String label;
    private final boolean showInTrace;
    private final boolean showInSummary;
    private final boolean showInDetails;

    /**
     * The flags are, in order, trace, summary and details. A column can appear at more than one
     * level, like the aggregate columns shown in both summary and details.
     */
    SmartServiceColumn(String label, boolean showInTrace, boolean showInSummary, boolean showInDetails) {
      this.label = label;
      this.showInTrace = showInTrace;
      this.showInSummary = showInSummary;
      this.showInDetails = showInDetails;
    }

    public String getColumnName() {
      return label;
    }

    public boolean isShownInTrace() {
      return showInTrace;
    }

    public boolean isShownInSummary() {
      return showInSummary;
    }

    public boolean isShownInDetails() {
      return showInDetails;
    }
  }

  @Override
  protected void reset() {
    totalTime.reset();
    initiatorCount.set(0);
    designerCount.set(0);
    chainedCount.set(0);
    quickTaskCount.set(0);
  }

  // Record data
  @Override
  public void recordData(SmartServicesLoggingData loggingData) {
    ActivityExecutionMetadata metadata = loggingData.getMetadata();
    String user = metadata.getUser();
    ActivityProperties activityProperties = metadata.getActivityProperties();

    // Both flags stay false when activityProperties is null. Such executions still count toward
    // total time, but never toward the initiator or designer counts.
    boolean initiatorContext = false;
    boolean designerContext = false;
    if (activityProperties != null) {
      initiatorContext = user.equals(activityProperties.getProcessProperties().getInitiator());
      designerContext = user.equals(activityProperties.getProcessModelProperties().getDesigner());
    }
    boolean isChained = metadata.isChained();
    // A lingering execution is what QUICK_TASK_COUNT tallies.
    boolean isQuickTask = metadata.isLingering();

    // Every call records exactly one total time, so totalTime.getCount() equals the number of
    // executions since the last reset; isEmpty relies on this.
    totalTime.record(loggingData.getTotalTime());

    if (initiatorContext) {
      initiatorCount.incrementAndGet();
    }

    if (designerContext) {
      designerCount.incrementAndGet();
    }

    if (isChained) {
      chainedCount.incrementAndGet();
    }

    if (isQuickTask) {
      quickTaskCount.incrementAndGet();
    }
  }

  @Override
  public List<Object> getTraceLine(SmartServicesLoggingData loggingData) {
    ActivityExecutionMetadata metadata = loggingData.getMetadata();

    List<Object> traceLine = new ArrayList<>();
    ActivityProperties activityProperties = metadata.getActivityProperties();
    ProcessProperties processProperties = activityProperties.getProcessProperties();
    ProcessModelProperties modelProperties = activityProperties.getProcessModelProperties();
    String user = metadata.getUser();
    // Values follow enum order, filtered by isShownInTrace, so the row matches the TRACE layout.
    // That order is: class name, model id, process id, user, initiator flag, designer flag,
    // chained, lingering, total time.
    for(SmartServiceColumn column: SmartServiceColumn.values()) {
      if (column.isShownInTrace()) {
        switch (column) {
          case SMART_SERVICE_NAME:
            traceLine.add(metadata.getJavaActivityClassname());
            break;
          case PROCESS_MODEL_ID:
            traceLine.add(modelProperties.getId());
            break;
          case PROCESS_ID:
            traceLine.add(processProperties.getId());
            break;
          case USERNAME:
            traceLine.add(user);
            break;
          case RUN_BY_INITIATOR:
            // Recomputed for this single execution as a boolean, rather than read from the
            // aggregate counters.
            traceLine.add(user.equals(processProperties.getInitiator()));
            break;
          case RUN_BY_DESIGNER:
            traceLine.add(user.equals(modelProperties.getDesigner()));
            break;
          case RUN_IN_ACTIVITY_CHAIN:
            traceLine.add(metadata.isChained());
            break;
          case RUN_AS_QUICK_TASK:
            traceLine.add(metadata.isLingering());
            break;
          case TOTAL_TIME:
            traceLine.add(loggingData.getTotalTime());
            break;
          default:
            // Summary and details columns are filtered out above, so this branch is never taken
            // for the current constants.
            break;
        }
      }
    }

    return traceLine;
}

  // Layouts
  public static class TraceLayout extends AbstractLogLayout {
    public TraceLayout() {
      super(SmartServiceColumn.values(), MonitoringLevel.TRACE);
    }
  }

  public static class SummaryLayout extends AbstractLogLayout {
    public SummaryLayout() {
      super(SmartServiceColumn.values(), MonitoringLevel.SUMMARY);
    }
  }

  public static class DetailsLayout extends AbstractLogLayout {
    public DetailsLayout() {
      super(SmartServiceColumn.values(), MonitoringLevel.DETAILS);
    }
  }

  // Getters
  @Override
  public Object getValueForColumn(String column) {
    switch (SmartServiceColumn.valueOf(column)) {
      case SMART_SERVICE_NAME:
        return label;
      case PROCESS_MODEL_ID:
      case PROCESS_ID:
      case USERNAME:
      case RUN_BY_INITIATOR:
      case RUN_BY_DESIGNER:
      case RUN_IN_ACTIVITY_CHAIN:
      case RUN_AS_QUICK_TASK:
      case TOTAL_TIME:
        // These per-execution columns have no aggregated value, so they appear as null at summary
        // and details level.
        return null;
      case TOTAL_COUNT:
        return totalTime.getCount();
      case TOTAL_MEAN:
        return totalTime.getMean();
      case INITIATOR_COUNT:
        return initiatorCount.get();
      case DESIGNER_COUNT:
        return designerCount.get();
      case CHAINED_COUNT:
        return chainedCount.get();
      case QUICK_TASK_COUNT:
        return quickTaskCount.get();
      case TOTAL_MIN:
        return totalTime.getMin();
      case TOTAL_MAX:
        return totalTime.getMax();
    }
    // Unreachable for valid names, since every constant has a case; the return only satisfies the
    // compiler.
    return null;
  }

  @Override
  public boolean isEmpty() {
    // Empty means no execution has been recorded since construction or the last reset.
    return totalTime.getCount() == 0;
  }

  @Override
  public AggregatedColumn[] getColumns() {
    return SmartServiceColumn.values();
  }

}
