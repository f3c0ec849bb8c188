/*
 * Contract for logging solution metrics on rule execution and on application delete and import,
 * keyed by resource UUID.
 */
package com.torneno.common.monitoring;

import com.torneno.core.expr.rule.RuleType;

public interface SolutionMetricsRecorder {

  void logSolutionsRuleExecutionMetrics(RuleType ruleType, String resourceUuid);

  void logSolutionsApplicationDeleteMetrics(String resourceUuid);

  void logSolutionsApplicationImportMetrics(String resourceUuid);
}
