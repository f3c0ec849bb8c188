/*
 * Accumulates timing statistics for expression evaluations, either for one named function, rule or
 * smart service or, through the no-argument constructor, for a summary across all of them.
 * recordData adds each evaluation's time to the total metric and to the metric for its type.
 * getValueForColumn reads those metrics back by column for the reports, and getTraceLine turns a
 * single evaluation into a trace row without touching the stored metrics. The column enum flags
 * which values belong to each of the three report layouts.
 */
package com.torneno.common.monitoring;

import com.torneno.common.monitoring.ExpressionAggregatedDataCollector.ExpressionType;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

class ExpressionAggregatedData extends AggregatedData<ExpressionLoggingData> {
  private final String name;
  private final ExpressionType type;
  private final Metric totalTime = new Metric();
  private final Metric functionTime = new Metric();
  private final Metric ruleTime = new Metric();
  private final Metric smartServiceTime = new Metric();

  private static final Logger LOG = Logger.getLogger(ExpressionAggregatedData.class);
  
  public ExpressionAggregatedData() {
    this("summary", null); //Creates the summary AggregatedMetric
  }

  public ExpressionAggregatedData(String name, ExpressionType type) {
    this.name = name;
    this.type = type;
  }

  /**
   * Each constant carries its header text and flags for the trace, summary and details reports.
   * For example, TOTAL_TIME is trace-only, while the per-type counts and times are summary-only.
   * Declaration order also sets the order of the row built in getTraceLine.
   */
  public enum ExpressionMetricColumn implements AggregatedColumn {
    NAME("Name", true, false, true),
    TYPE("Type", true, false, true),
    TOTAL_TIME("Total Time (ms)", true, false, false),
    
    FUNCTION_COUNT("Function Count", false, true, false),
    FUNCTION_MEAN("Mean Function Time (ms)", false, true, false),
    RULE_COUNT("Rule Count", false, true, false),
    RULE_MEAN("Mean Rule Time (ms)", false, true, false),
    FUNCTION_MIN("Minimum Function Time (ms)", false, true, false),
    FUNCTION_MAX("Maximum Function Time (ms)", false, true, false),
    RULE_MIN("Minimum Rule Time (ms)", false, true, false),
    RULE_MAX("Maximum Rule Time (ms)", false, true, false),
    SMART_SERVICE_COUNT("Smart Service Count", false, true, false),
    SMART_SERVICE_MEAN("Mean Smart Service Time (ms)", false, true, false),
    SMART_SERVICE_MIN("Minimum Smart Service Time (ms)", false, true, false),
    SMART_SERVICE_MAX("Maximum Smart Service Time (ms)", false, true, false),

    TOTAL_COUNT("Total Count", false, false, true),
    TOTAL_MEAN("Mean Total Time (ms)", false, false, true),
    TOTAL_MIN("Minimum Total Time (ms)", false, false, true),
    TOTAL_MAX("Maximum Total Time (ms)", false, false, true);

    private final String columnName;
    private final boolean showInTrace;
    private final boolean showInSummary;
    private final boolean showInDetails;
    
    ExpressionMetricColumn(String columnName, boolean showInTrace, boolean showInSummary, boolean showInDetails) {
      this.columnName = columnName;
      this.showInTrace = showInTrace;
      this.showInSummary = showInSummary;
      this.showInDetails = showInDetails;
    }
    
    public String getColumnName() {
      return columnName;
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
  
  /**
   * Clears all four metrics but keeps name and type, so the same object can go on recording under
   * the same identity.
   */
  @Override
  protected void reset() {
    totalTime.reset();
    functionTime.reset();
    ruleTime.reset();
    smartServiceTime.reset();
  }

  /**
   * Every evaluation goes into totalTime and also into the metric for its type. Metric's default
   * threshold is 1, so a time of 0 ms is counted in none of them.
   */
  public void recordData(ExpressionLoggingData loggingData) {
    long executionTime = loggingData.getTotalTime();
    ExpressionType functionType = loggingData.getType();
    
    totalTime.record(executionTime);
    
    switch (functionType) {
      case FUNCTION:
        functionTime.record(executionTime);
        break;
      case RULE:
        ruleTime.record(executionTime);
        break; 
      case SMART_SERVICE:
        smartServiceTime.record(executionTime);
        break;
    }
  }
  
  /**
   * The trace, summary and details layouts differ only in the monitoring level they pass along
   * with the full column set.
   */
  public static class TraceLayout extends AbstractLogLayout {
    public TraceLayout() {
      super(ExpressionMetricColumn.values(), MonitoringLevel.TRACE);
    }
  }

  public static class SummaryLayout extends AbstractLogLayout {
    public SummaryLayout() {
      super(ExpressionMetricColumn.values(), MonitoringLevel.SUMMARY);
    }
  }

  public static class DetailsLayout extends AbstractLogLayout {
    public DetailsLayout() {
      super(ExpressionMetricColumn.values(), MonitoringLevel.DETAILS);
    }
  }

  /**
   * Column names are matched against the enum constant names such as "RULE_MEAN", not against the
   * header text. An unknown name makes valueOf throw, which is logged and answered with null.
   * TOTAL_TIME has no case here and also yields null. Means come back as strings from
   * Metric.getMean, while counts and extremes come back as longs.
   */
  public Object getValueForColumn(String column) {
    try {
      switch(ExpressionMetricColumn.valueOf(column)) {
        case NAME:
          return name;
        case TYPE:
          return type.getLabel();
        case TOTAL_COUNT:
          return totalTime.getCount();
        case TOTAL_MEAN:
          return totalTime.getMean();
        case FUNCTION_COUNT:
          return functionTime.getCount();
        case FUNCTION_MEAN:
          return functionTime.getMean();
        case RULE_COUNT:
          return ruleTime.getCount();
        case RULE_MEAN:
          return ruleTime.getMean();
        case TOTAL_MIN:
          return totalTime.getMin();
        case TOTAL_MAX:
          return totalTime.getMax();
        case FUNCTION_MIN:
          return functionTime.getMin();
        case FUNCTION_MAX:
          return functionTime.getMax();
        case RULE_MIN:
          return ruleTime.getMin();
        case RULE_MAX:
          return ruleTime.getMax();
        case SMART_SERVICE_COUNT:
          return smartServiceTime.getCount();
          case SMART_SERVICE_MEAN:
          return smartServiceTime.getMean();
        case SMART_SERVICE_MIN:
          return smartServiceTime.getMin();
        case SMART_SERVICE_MAX:
          return smartServiceTime.getMax();
      }
    } catch (IllegalArgumentException iae) {
      LOG.error("Attempt to access invalid report data column [" + column + "]");
    }
    return null;
  }
  
  /**
   * Builds the row from the single evaluation rather than from the accumulated metrics. It walks
   * the constants in declaration order and keeps only trace columns, so an evaluation of rule
   * "calc" taking 12 ms gives ["calc", "Rule", 12].
   */
  public List<Object> getTraceLine(ExpressionLoggingData loggingData) {
    String functionName = loggingData.getName();
    ExpressionType type = loggingData.getType();
    long totalTime = loggingData.getTotalTime();
    ExpressionMetricColumn[] columnArray = ExpressionMetricColumn.values();
    List<Object> traceLine = new ArrayList<>(columnArray.length);
    
    for (ExpressionMetricColumn column : columnArray) {
      if (!column.isShownInTrace()) {
        continue;
      }
      switch(column) {
        case NAME:
          traceLine.add(functionName);
          break;
        case TYPE:
          traceLine.add(type.getLabel());
          break;
        case TOTAL_TIME:
          traceLine.add(totalTime);
          break;
      }
    }

    return traceLine;

  }

  /**
   * Stays empty until some time of at least 1 ms has been recorded, since totalTime receives every
   * recorded evaluation.
   */
  @Override
  public boolean isEmpty() {
    return totalTime.getCount() == 0;
  }

  @Override
  public AggregatedColumn[] getColumns() {
    return ExpressionMetricColumn.values();
  }
}
