package com.torneno.common.monitoring;

import com.torneno.common.monitoring.ExpressionAggregatedDataCollector.ExpressionType;

/**
 * Data gathered after an Expression evaluation intended for aggregated monitoring report.
 *
 */
public class ExpressionLoggingData extends LoggingData {

  private String name;
  private ExpressionType type;
  private String ruleUuid;
  
  /**
   * Leaves type null. The collector's Key and the per-type switch in ExpressionAggregatedData both
   * need a non-null type.
   */
  public ExpressionLoggingData(String name, long totalTime) {
    this(name, null, totalTime);
  }
  
  /**
   * Leaves name null, which the collector's Key rejects.
   */
  public ExpressionLoggingData(ExpressionType type, long totalTime) {
    this(null, type, totalTime);
  }
  
  public ExpressionLoggingData(String name, ExpressionType type, long totalTime) {
    super(totalTime);
    this.name = name;
    this.type = type;
  }

  /**
   * This is the only constructor that sets ruleUuid. Without it, rule tracking logs a warning and
   * skips the execution.
   */
  public ExpressionLoggingData(String name, ExpressionType type, String ruleUuid, long totalTime) {
    super(totalTime);
    this.name = name;
    this.type = type;
    this.ruleUuid = ruleUuid;
  }

  /**
   * The expression item full name
   * @return name
   */
  public String getName() {
    return name;
  }
  
  /**
   * @param name The expression item full name
   */
  void setName(String name) {
    this.name = name;
  }

  /**
   * Returns the type of expression item
   * @return the {@link ExpressionType} of the item
   */
  public ExpressionType getType() {
    return type;
  }

  /**
   * @param type the {@link ExpressionType} of the item
   */
  void setType(ExpressionType type) {
    this.type = type;
  }

  public String getRuleUuid() {
    return ruleUuid;
  }

  void setRuleUuid(String ruleUuid) {
    this.ruleUuid = ruleUuid;
  }
}
