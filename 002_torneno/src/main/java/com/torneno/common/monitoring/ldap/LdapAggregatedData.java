/*
 * Aggregates timing and authentication outcomes of LDAP operations, and describes the CSV columns
 * used to log them. Each recordData call adds one execution time to a Metric and, when the record
 * reports success, increments a success counter. getValueForColumn reads these back per column and
 * derives the failure count from the two. The LdapColumns enum flags which columns appear in
 * per-call trace lines, summary rows and per-operation detail rows. The three nested layouts build
 * their CSV headers from those flags, one monitoring level each.
 */
package com.torneno.common.monitoring.ldap;

import com.torneno.common.logging.CsvLayout;
import com.torneno.common.monitoring.AggregatedData;
import com.torneno.common.monitoring.Metric;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class LdapAggregatedData extends AggregatedData<LdapLoggingData> {

  /**
   * Timing for each recorded call; its count is also the total number of calls, which drives
   * isEmpty and the failure count.
   */
  private Metric execution;
  /**
   * Atomic, so concurrent recordData calls can count successes without a lock.
   */
  private AtomicLong successfulAuthentications;
  /**
   * Label reported in the OPERATION column; stays null for an instance built with the no-argument
   * constructor.
   */
  private String operation;

  /**
   * Used for per-operation detail aggregates; calling this() first sets up the metric and counter.
   */
  public LdapAggregatedData(String operation) {
    this();
    this.operation = operation;
  }

  public LdapAggregatedData() {
    this.execution = new Metric(true);
    this.successfulAuthentications = new AtomicLong();
  }

  @Override
  public void recordData(LdapLoggingData loggingData) {
    // Every record counts toward the total, whether or not authentication succeeded.
    execution.record(loggingData.getExecutionTimeInMs());
    if (loggingData.isAuthSuccessful()) {
      successfulAuthentications.incrementAndGet();
    }
  }

  @Override
  public boolean isEmpty() {
    return execution.getCount() == 0;
  }

  @Override
  protected void reset() {
    // Replacing the objects rather than clearing them starts the next interval at zero; the
    // operation label is kept.
    execution = new Metric(true);
    successfulAuthentications = new AtomicLong();
  }

  @Override
  public AggregatedColumn[] getColumns() {
    return LdapColumns.values();
  }

  @Override
  public Object getValueForColumn(String column) {
    // valueOf throws IllegalArgumentException for a name that is not an LdapColumns constant.
    switch (LdapColumns.valueOf(column)) {
      case TOTAL_COUNT:
        return execution.getCount();
      case EXECUTION_TIME_MEAN_IN_MS:
        return execution.getMean();
      case EXECUTION_TIME_MIN_IN_MS:
        return execution.getMin();
      case EXECUTION_TIME_MAX_IN_MS:
        return execution.getMax();
      case NUM_SUCCESSFUL_AUTHENTICATIONS:
        return successfulAuthentications.get();
      case NUM_FAILED_AUTHENTICATIONS:
        // Failures are derived, not counted: 10 recorded calls with 7 successes report 3 failed.
        return execution.getCount() - successfulAuthentications.get();
      case OPERATION:
        return operation;
      // Trace-only columns such as USERNAME have no aggregate value and fall through to null.
      default:
        return null;
    }
  }

  @Override
  public List<Object> getTraceLine(LdapLoggingData loggingData) {
    // Columns are visited in declaration order and only the four trace columns are added, so a
    // line reads username, operation, execution time, success flag.
    LdapColumns[] columnArray = LdapColumns.values();
    List<Object> traceLine = Lists.newArrayListWithCapacity(columnArray.length);
    for (LdapColumns column : columnArray) {
      if (column.isShownInTrace()) {
        switch (column) {
          case OPERATION:
            traceLine.add(loggingData.getOperation());
            break;
          case USERNAME:
            traceLine.add(loggingData.getUsername());
            break;
          case EXECUTION_TIME:
            traceLine.add(loggingData.getExecutionTimeInMs());
            break;
          case AUTH_SUCCESSFUL:
            traceLine.add(loggingData.isAuthSuccessful());
            break;
        }
      }
    }
    return traceLine;
  }

  /**
   * The flags in each constant are, in order, trace, summary, details. Summary rows get the count
   * and timing columns; detail rows also get operation and the two authentication counts.
   */
  public static enum LdapColumns implements AggregatedColumn {
    USERNAME("Username", true, false, false),
    OPERATION("Operation", true, false, true),
    EXECUTION_TIME("Execution time (ms)", true, false, false),
    AUTH_SUCCESSFUL("Authentication successful", true, false, false),

    TOTAL_COUNT("Total count", false, true, true),
    EXECUTION_TIME_MEAN_IN_MS("Mean execution time (ms)", false, true, true),
    EXECUTION_TIME_MIN_IN_MS("Min execution time (ms)", false, true, true),
    EXECUTION_TIME_MAX_IN_MS("Max execution time (ms)", false, true, true),
    NUM_SUCCESSFUL_AUTHENTICATIONS("Number of successful authentications", false, false, true),
    NUM_FAILED_AUTHENTICATIONS("Number of failed authentications", false, false, true);

    private final String label;
    private final boolean showInTrace, showInSummary, showInDetails;

    LdapColumns(String label, boolean showInTrace, boolean showInSummary, boolean showInDetails) {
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

  public static class TraceLayout extends AbstractLogLayout {

    public TraceLayout() {
      super(LdapColumns.values(), MonitoringLevel.TRACE);
    }
  }

  public static class DetailsLayout extends AbstractLogLayout {

    public DetailsLayout() {
      super(LdapColumns.values(), MonitoringLevel.DETAILS);
    }
  }

  public static class SummaryLayout extends AbstractLogLayout {

    public SummaryLayout() {
      super(LdapColumns.values(), MonitoringLevel.SUMMARY);
    }
  }

  /**
   * Each layout takes its header names from the columns flagged for its monitoring level and
   * prefixes every row with a timestamp.
   */
  protected static abstract class AbstractLogLayout extends CsvLayout {

    public AbstractLogLayout(AggregatedColumn[] columns, MonitoringLevel monitoringLevel) {
      setColumnNames(getColumnNames(columns, monitoringLevel));
      setAddTimestamp(true);
    }
  }
}
