package com.torneno.rules.xray;

/**
 * Keeps track of the executions of expression rules, so designers can see which rules run, how
 * often and how long they take.
 */
public interface RuleExecutionXrayService {

  void recordExecution(RuleExecutionMetric metric);
}
