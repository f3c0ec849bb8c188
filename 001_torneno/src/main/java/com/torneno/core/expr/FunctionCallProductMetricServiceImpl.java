package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.environments.core.KeyCountAggregator;

/**
 * To be used to capture function call product metrics that we will use to identify usage trends and identify
 * function call usage trends.
 */
public class FunctionCallProductMetricServiceImpl implements FunctionCallProductMetricService {

  private final KeyCountAggregator keyCountAggregator;

  public FunctionCallProductMetricServiceImpl(KeyCountAggregator keyCountAggregator) {
    this.keyCountAggregator = keyCountAggregator;
  }

  @Override
  public boolean shouldCaptureProductMetrics() {
    // This implementation always captures metrics.
    return true;
  }

  @Override
  public final void countFunctionCall(String functionName, boolean isSystemOnlyFunction, boolean isInSysScope, CalledParameters calledParameters) {
    countCall(functionName, isSystemOnlyFunction, isInSysScope, calledParameters.getKeys());
  }

  private void countCall(String functionName, boolean isSystemOnlyFunction, boolean isInSysScope, Iterable<String> parameterKeys) {
    if (isSystemOnlyFunction) { // System-only functions are not counted
      return;
    }

    // The suppression check applies only to sys-scope calls; user-scope calls are always counted.
    if (isInSysScope) {
      Id id = new Id(functionName);
      // Make definition absolute in sys if not already absolute, for suppressed mask comparison
      // (e.g. rule!someRule is same as sys:rule!someRule)
      Id formalId = id.isDefaultDomain() ? new Id(id, Domain.SYS) : id;
      if (ExpressionRuntimeException.isSuppressed(formalId)) { // Suppressed functions are not counted
        return;
      }
    }

    String key = "function.call." + functionName +
            (isInSysScope ? ".sys" : ".user"); // Separate user and sys design interfaces and expressions

    // e.g. count for function.call.myfunc.user
    keyCountAggregator.count(key);

    if (isInSysScope) { // We are not interested in parameter information for calls in sys design interfaces and expressions
      return;
    }

    // Now collect metrics for call parameter usages
    for (String parameterKey : parameterKeys) {
      keyCountAggregator.count(key + ".parameter." + parameterKey); // e.g. count for function.call.<functionName>.user.parameter.<paramName>
    }
  }
}
