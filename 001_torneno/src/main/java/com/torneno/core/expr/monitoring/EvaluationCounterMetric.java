/*
 * Counters for interning of coded eval paths, each with a help text and a name made of the
 * constant name in lower case plus _experimental.
 */
package com.torneno.core.expr.monitoring;

public enum EvaluationCounterMetric {
  EVAL_PATH_CODED_STRING_NOT_INTERNED("Count of coded eval paths eligible for but not interned"),
  EVAL_PATH_CODED_STRING_INTERNED("Count of coded eval paths eligible for and interned"),
  EVAL_PATH_CODED_STRING_INELIGIBLE("Count of coded eval paths not eligible for interning"),
  EVAL_PATH_CODED_STRING_INTERNED_LENGTH("Sum of the length of all interned coded eval paths");

  private static final boolean USE_EXPERIMENTAL_POSTFIX = true;
  /**
   * Computed in the field initializer, which can call name(); e.g.
   * "eval_path_coded_string_interned_experimental".
   */
  private final String metricName = name().toLowerCase() + (USE_EXPERIMENTAL_POSTFIX ? "_experimental" : "");
  private final String help;

  EvaluationCounterMetric(String help) {
    this.help = help;
  }

  public String metricName() {
    return metricName;
  }

  public String help() {
    return help;
  }
}
