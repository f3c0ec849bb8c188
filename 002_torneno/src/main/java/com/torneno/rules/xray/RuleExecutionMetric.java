package com.torneno.rules.xray;

/**
 * One execution of an expression rule: which rule, who ran it, when and for how long.
 */
public class RuleExecutionMetric {
  private final String ruleUuid;
  private final String ruleName;
  private final String username;
  private final Long timestamp;
  private final long durationMs;

  public RuleExecutionMetric(String ruleUuid, String ruleName, String username, Long timestamp, long durationMs) {
    this.ruleUuid = ruleUuid;
    this.ruleName = ruleName;
    this.username = username;
    this.timestamp = timestamp;
    this.durationMs = durationMs;
  }

  public String getRuleUuid() {
    return ruleUuid;
  }

  public String getRuleName() {
    return ruleName;
  }

  public String getUsername() {
    return username;
  }

  /**
   * @return when the execution was recorded, in milliseconds since the epoch
   */
  public Long getTimestamp() {
    return timestamp;
  }

  public long getDurationMs() {
    return durationMs;
  }
}
