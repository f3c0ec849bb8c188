package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

/**
 * The feature toggles of the installation, from the "conf.feature" settings (custom.properties keys
 * prefixed "conf.feature.", or system properties "apn.conf.feature.KEY"). A toggle that is not set
 * is off.
 */
public class FeatureToggleConfiguration extends AbstractConfiguration {

  public FeatureToggleConfiguration() {
    super("conf.feature");
  }

  /** Whether the functions of the internal testing application (assertions, designer) exist. */
  public boolean enableInternalTestingApplication() {
    return getBoolean("internalTestingApplication.enabled", false);
  }

  /** Whether built-in functions take their parameters by keyword, as their documentation names them. */
  public boolean isExpressionFunctionKeywordEnabled() {
    return getBoolean("expressionFunctionKeyword.enabled", false);
  }

  /** Whether signals are written out indented for reading. */
  public boolean prettyPrintSignals() {
    return getBoolean("signals.prettyPrint", false);
  }

  /** Whether every signal is tracked, not only those a listener asked for. */
  public boolean trackAllSignals() {
    return getBoolean("signals.trackAll", false);
  }

  /** Whether the active users are tracked in the search server. */
  public boolean useElasticSearchForActiveUsersTracking() {
    return getBoolean("search.activeUsersTracking.enabled", false);
  }

  /** Whether rule evaluations are tracked in the search server. */
  public boolean useElasticSearchForRuleEvaluationTracking() {
    return getBoolean("search.ruleEvaluationTracking.enabled", false);
  }
}
