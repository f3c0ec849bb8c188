/*
 * Accumulates timing and outcome counts for one data store, entity and operation name key from
 * DataStoreLoggingData records, and exposes them as named column values for the summary and
 * details log layouts. recordData passes each record's total, prepare, execute and transform times
 * to four Metric objects and bumps atomic counters by outcome and operation type. reset clears
 * these measurements but keeps the key, so the same object can gather the next interval.
 * getValueForColumn turns a DataStoreColumn constant name into the matching value, and isEmpty
 * tells whether any record arrived since the last reset.
 */
package com.torneno.common.monitoring;

import com.torneno.rdbms.PerformanceLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DataStoreAggregatedData extends AggregatedData<DataStoreLoggingData> {
  private String dataStore;
  private String entity;
  private String operationName;
  /**
   * The three type counters split operations by kind; any OpType other than QUERY, WRITE or VERIFY
   * reaches only the timings and, if it failed, failureCount.
   */
  private AtomicLong queryCount = new AtomicLong();
  private AtomicLong writeCount = new AtomicLong();
  private AtomicLong verifyCount = new AtomicLong();
  private AtomicLong failureCount = new AtomicLong();
  /**
   * Each recordData call passes one value to each of these four Metrics, which supply the count,
   * mean, minimum and maximum columns.
   */
  private Metric totalTime = new Metric();
  private Metric prepareTime = new Metric();
  private Metric executeTime = new Metric();
  private Metric transformTime = new Metric();
  
  public DataStoreAggregatedData(String dataStore, String entity, String operationName) {
    super();
    this.dataStore = dataStore;
    this.entity = entity;
    this.operationName = operationName;
  }

  /**
   * The three flags select trace, summary and details visibility: the three key columns appear in
   * trace and details but not summary, and all the measurement columns appear in summary and
   * details but not trace.
   */
  public static enum DataStoreColumn implements AggregatedColumn {
    DATA_STORE("Data Store", true, false, true),
    ENTITY("Entity", true, false, true),
    OPERATION_NAME("Operation Name", true, false, true),
    TOTAL_COUNT("Total Count", false, true, true),
    TOTAL_MEAN("Mean Total Time (ms)", false, true, true),
    QUERY_COUNT("Query Count", false, true, true),
    WRITE_COUNT("Write Count", false, true, true),
    VERIFY_COUNT("Verify Count", false, true, true),
    FAILURE_COUNT("Failure Count", false, true, true),
    PREPARE_COUNT("Prepare Count", false, true, true),
    PREPARE_MEAN("Mean Prepare Time (ms)", false, true, true),
    EXECUTE_COUNT("Execute Count", false, true, true),
    EXECUTE_MEAN("Mean Execute Time (ms)", false, true, true),
    TRANSFORM_COUNT("Transform Count", false, true, true),
    TRANSFORM_MEAN("Mean Transform Time (ms)", false, true, true),
    TOTAL_MIN("Minimum Total Time (ms)", false, true, true),
    TOTAL_MAX("Maximum Total Time (ms)", false, true, true),
    PREPARE_MIN("Minimum Prepare Time (ms)", false, true, true),
    PREPARE_MAX("Maximum Prepare Time (ms)", false, true, true),
    EXECUTE_MIN("Minimum Execute Time (ms)", false, true, true),
    EXECUTE_MAX("Maximum Execute Time (ms)", false, true, true),
    TRANSFORM_MIN("Minimum Transform Time (ms)", false, true, true),
    TRANSFORM_MAX("Maximum Transform Time (ms)", false, true, true);

    private final String label;
    private final boolean showInTrace;
    private final boolean showInSummary;
    private final boolean showInDetails;
    
    private DataStoreColumn(String label, boolean showInTrace, boolean showInSummary, boolean showInDetails) {
      this.label = label;
      this.showInTrace = showInTrace;
      this.showInSummary = showInSummary;
      this.showInDetails = showInDetails;
    }

    @Override
    public String getColumnName() {
      return label;
    }

    @Override
    public boolean isShownInTrace() {
      return showInTrace;
    }

    @Override
    public boolean isShownInSummary() {
      return showInSummary;
    }

    @Override
    public boolean isShownInDetails() {
      return showInDetails;
    }
  }
  
  @Override
  protected void reset() {
    // The key fields are left untouched so that after a reset the object still reports the same
    // data store, entity and operation name.
    totalTime.reset();
    prepareTime.reset();
    executeTime.reset();
    transformTime.reset();
    queryCount.set(0);
    writeCount.set(0);
    verifyCount.set(0);
    failureCount.set(0);
  }
  
  @Override
  public void recordData(DataStoreLoggingData loggingData) {
    totalTime.record(loggingData.getTotalTime());
    prepareTime.record(loggingData.getPrepareTime());
    executeTime.record(loggingData.getExecuteTime());
    transformTime.record(loggingData.getTransformTime());
    // A failure is counted on top of the operation type, so a failed QUERY raises both
    // failureCount and queryCount, and its times still enter the four Metrics.
    if (!loggingData.isSucceeded()) {
      failureCount.incrementAndGet();
    }
    PerformanceLog.OpType operation = loggingData.getOperation();
    // The timings and failure count are already recorded before this switch, so a null operation,
    // which makes the switch throw NullPointerException, still leaves them updated.
    switch (operation) {
      case QUERY:
        queryCount.incrementAndGet();
        break;
      case WRITE:
        writeCount.incrementAndGet();
        break;
      case VERIFY:
        verifyCount.incrementAndGet();
        break;
      default:
        break;
    }
  }
  
  /**
   * Both layouts take the same DataStoreColumn set and differ only in the MonitoringLevel passed,
   * which matches the summary and details flags on each column.
   */
  public static class SummaryLayout extends AbstractLogLayout {
    public SummaryLayout() {
      super(DataStoreColumn.values(), MonitoringLevel.SUMMARY);
    }
  }
  
  public static class DetailsLayout extends AbstractLogLayout {
    public DetailsLayout() {
      super(DataStoreColumn.values(), MonitoringLevel.DETAILS);
    }
  }

  @Override
  public Object getValueForColumn(String column) {
    // The argument must be a constant name such as TOTAL_MEAN, not a label such as Mean Total Time
    // (ms); valueOf throws IllegalArgumentException for any other string, so the default branch is
    // not reached.
    switch (DataStoreColumn.valueOf(column)) {
      case DATA_STORE:
        return dataStore;
      case ENTITY:
        return entity;
      case OPERATION_NAME:
        return operationName;
      case TOTAL_COUNT:
        return totalTime.getCount();
      case TOTAL_MEAN:
        return totalTime.getMean();
      case QUERY_COUNT:
        return queryCount.get();
      case WRITE_COUNT:
        return writeCount.get();
      case VERIFY_COUNT:
        return verifyCount.get();
      case FAILURE_COUNT:
        return failureCount.get();
      case PREPARE_COUNT:
        return prepareTime.getCount();
      case PREPARE_MEAN:
        return prepareTime.getMean();
      case EXECUTE_COUNT:
        return executeTime.getCount();
      case EXECUTE_MEAN:
        return executeTime.getMean();
      case TRANSFORM_COUNT:
        return transformTime.getCount();
      case TRANSFORM_MEAN:
        return transformTime.getMean();
      case TOTAL_MIN:
        return totalTime.getMin();
      case TOTAL_MAX:
        return totalTime.getMax();
      case PREPARE_MIN:
        return prepareTime.getMin();
      case PREPARE_MAX:
        return prepareTime.getMax();
      case EXECUTE_MIN:
        return executeTime.getMin();
      case EXECUTE_MAX:
        return executeTime.getMax();
      case TRANSFORM_MIN:
        return transformTime.getMin();
      case TRANSFORM_MAX:
        return transformTime.getMax();
      default:
        return null;
    }
  }

  @Override
  public boolean isEmpty() {
    // Emptiness rests on the total-time count alone, because recordData feeds totalTime on every
    // call regardless of outcome or operation type.
    return totalTime.getCount() == 0;
  }

  @Override
  public AggregatedColumn[] getColumns() {
    return DataStoreColumn.values();
  }

  @Override
  public List<Object> getTraceLine(DataStoreLoggingData loggingData) {
    // No trace line is written for data store operations
    return null;
  }
  
}
