/*
 * A solution metrics recorder whose three logging methods ignore their arguments and record
 * nothing, so calls to it have no effect.
 */
package com.torneno.environments.core;

import com.torneno.common.monitoring.SolutionMetricsRecorder;
import com.torneno.core.expr.rule.RuleType;

public final class DefaultSolutionMetricsRecorder implements SolutionMetricsRecorder
{
  @Override
  public void logSolutionsRuleExecutionMetrics(RuleType ruleType, String sourceUuid)
  {
  }

  @Override
  public void logSolutionsApplicationDeleteMetrics(String originalSolutionUuid)
  {
  }

  @Override
  public void logSolutionsApplicationImportMetrics(String solutionUuid)
  {
  }


}
