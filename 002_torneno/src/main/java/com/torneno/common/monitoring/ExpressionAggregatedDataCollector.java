/*
 * Collects expression timing data at three levels. Each evaluation is written as a row to the
 * expression trace logger when its info level is on, added to one summary aggregate, and added to
 * an aggregate per name and type kept in a concurrent map. Rule evaluations are also passed to the
 * optional rule execution service when the feature toggle enables it. getAndResetDetailsData swaps
 * in a fresh map and hands back the old one, while later recordings go to the new map.
 */
package com.torneno.common.monitoring;

import com.torneno.rules.xray.RuleExecutionMetric;
import com.torneno.rules.xray.RuleExecutionXrayService;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class ExpressionAggregatedDataCollector extends AggregatedDataCollector<ExpressionLoggingData, ExpressionAggregatedData, ExpressionAggregatedDataCollector.Key> {

  public enum ExpressionType {
    FUNCTION ("Function"),
    RULE ("Rule"),
    SMART_SERVICE ("Smart Service");

    private final String label;

    ExpressionType(String label) {
      this.label = Preconditions.checkNotNull(label);
    }

    public String getLabel() {
      return label;
    }

    @Override
    public String toString() {
      return label;
    }
  }

  private static final Logger LOG = Logger.getLogger(ExpressionAggregatedDataCollector.class);
  private final ExpressionAggregatedData summaryData = new ExpressionAggregatedData();
  /**
   * Not final because getAndResetDetailsData replaces it.
   */
  private ConcurrentHashMap<Key, ExpressionAggregatedData> detailedData = new ConcurrentHashMap<>();
  private final RuleExecutionXrayService xrayService;
  private final SecurityContextProvider securityContextProvider;
  private final FeatureToggleConfiguration ftc;

  public ExpressionAggregatedDataCollector(SecurityContextProvider securityContextProvider, @Nullable RuleExecutionXrayService ruleStatsService,
      final FeatureToggleConfiguration ftc) {
    this.securityContextProvider = Preconditions.checkNotNull(securityContextProvider);
    this.xrayService = ruleStatsService;
    this.ftc = Preconditions.checkNotNull(ftc);
  }

  @Override
  public void recordData(ExpressionLoggingData exprLoggingData) {

    // Trace
    Logger traceLogger = AggregatedDataCollectorType.EXPRESSION.getTraceLogger();
    // The trace row is built only when it will be logged, which spares the list construction for
    // every evaluation otherwise.
    if (traceLogger.isInfoEnabled()) {
      traceLogger.info(summaryData.getTraceLine(exprLoggingData));
    }

    // Summary
    summaryData.recordData(exprLoggingData);

    // Details
    final String name = exprLoggingData.getName();
    final ExpressionType type = exprLoggingData.getType();

    // Key the detailed data by the expression's type and name
    final Key key = new Key(name, type);
    // Key's constructor throws NullPointerException when the record has no name or no type. By
    // then the summary data has already been recorded, but no detailed data is.
    recordDetailedData(key, exprLoggingData);

    // Keep track of the rules we detect
    if (type == ExpressionType.RULE) {
      recordRule(exprLoggingData);
    }
  }

  /**
   * Does nothing unless a service was supplied and the toggle is on. The username comes from the
   * current security context, and the timestamp is taken when recordRule runs.
   */
  private void recordRule(ExpressionLoggingData exprLoggingData) {
    String name = exprLoggingData.getName();
    String ruleUuid = exprLoggingData.getRuleUuid();
    long durationMs = exprLoggingData.getTotalTime();
    Long now = (xrayService == null) ? null : System.currentTimeMillis();

    if (xrayService != null && ftc.useElasticSearchForRuleEvaluationTracking()) {
      if (ruleUuid == null) {
        // A rule without a uuid cannot be tracked; log and skip it
        LOG.warn("recordRule() was passed a null ruleUuid for rule with name: " + name);
        return;
      }

      final String username = securityContextProvider.get().getName();

      xrayService.recordExecution(new RuleExecutionMetric(
          Preconditions.checkNotNull(ruleUuid),
          name,
          username,
          now,
          durationMs));
    }
  }

  @Override
  public ExpressionAggregatedData getSummaryData() {
    return summaryData;
  }

  @Override
  public ConcurrentHashMap<Key, ExpressionAggregatedData> getDetailsData() {
    return detailedData;
  }

  @Override
  protected ConcurrentHashMap<Key, ExpressionAggregatedData> getAndResetDetailsData() {
    ConcurrentHashMap<Key, ExpressionAggregatedData> oldDetailedData = detailedData;
    detailedData = new ConcurrentHashMap<>();
    return oldDetailedData;
  }

  @Override
  protected ExpressionAggregatedData createNewAggregatedData(Key key, ExpressionLoggingData exprLoggingData) {
    return new ExpressionAggregatedData(key.name, key.type);
  }

  /**
   * Identifies one detailed aggregate by type and name, so RULE.calc and FUNCTION.calc are kept
   * apart. The hash is computed once in the constructor, which holds because both fields are
   * final.
   */
  static class Key {
    private final ExpressionType type;
    private final String name;
    private final int hashCode;

    public Key(String name, ExpressionType type) {
      this.type = Preconditions.checkNotNull(type);
      this.name = Preconditions.checkNotNull(name);
      this.hashCode = Objects.hashCode(type, name);
    }
    @Override
    public int hashCode() {
      return hashCode;
    }
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      Key other = (Key) obj;
      return (Objects.equal(type, other.type) && Objects.equal(name, other.name));
    }

    /**
     * Prints for example "Rule.calc", because the type's toString returns its label.
     */
    @Override
    public String toString() {
      return type + "." + name;
    }
  }

}
