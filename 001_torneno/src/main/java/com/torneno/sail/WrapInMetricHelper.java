package com.torneno.sail;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.monitoring.RecordsMetricPathNode;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.google.common.collect.ImmutableList;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods for performing the wrapInMetric_* operations outside AEL.
 * The <em>WRAP_IN_METRIC_FN_ID</em> names the AEL function that performs the same wrapping;
 * {@link #toWrapInMetricExpression} builds an expression calling it.
 */
public final class WrapInMetricHelper {
  private static final Logger LOG = LoggerFactory.getLogger(WrapInMetricHelper.class);

  public static final Id WRAP_IN_METRIC_FN_ID = new Id(Domain.SYS, "wrapInMetric_appian_internal");
  /**
   * The five %s slots are filled in order: function name, path node expression (cast to a Map),
   * breadcrumbs list expression, drillable flag, and body expression. The fixed fn!true() and
   * fn!false() arguments are always passed between the flag and the body.
   */
  private static final String EXPR_TEMPLATE = "%s(fn!cast('type!{http://www.appian.com/ae/types/2009}Map', %s), %s, %s, fn!true(), fn!false(), %s)";

  private WrapInMetricHelper() {}

  public static <T> T runSupplier(Supplier<T> body, RecordsMetricPathNode recordsMetricPathNode) {
    return runSupplier(body, recordsMetricPathNode, null);
  }

  public static <T> T runSupplier(Supplier<T> body, RecordsMetricPathNode recordsMetricPathNode, ImmutableList<RecordsMetricPathNode> breadcrumbs) {
    return runSupplier(body, recordsMetricPathNode, breadcrumbs, true);
  }
  /**
   * Runs the body inside a synthetic metric when reevaluation metrics are enabled, otherwise runs it directly.
   * When drillable is false, the body of the captured synthetic metric is cleared.
   */
  public static <T> T runSupplier(Supplier<T> body, RecordsMetricPathNode recordsMetricPathNode, ImmutableList<RecordsMetricPathNode> breadcrumbs, boolean drillable) {
    ReevaluationMetrics rm = EvaluationEnvironment.getReevaluationMetrics();
    if (!rm.isEnabled()) {
      return body.get();
    }
    try {
      // Only reached when metrics are enabled. It always wraps the body in a synthetic metric and
      // never subsumes the child. Supplier cannot throw checked exceptions, so a ScriptException
      // is rethrown inside a RuntimeException.
      return runSupplierWithScriptException(rm, body::get, recordsMetricPathNode, breadcrumbs, drillable, true, false);
    } catch (ScriptException e) {
      throw new RuntimeException(e);
    }
  }

  public static <T> T runSupplierWithScriptException(
      WrapInMetricSupplier<T> body,
      RecordsMetricPathNode recordsMetricPathNode,
      ImmutableList<RecordsMetricPathNode> breadcrumbs)
      throws ScriptException {
    ReevaluationMetrics rm = EvaluationEnvironment.getReevaluationMetrics();
    // This overload does not check rm.isEnabled(). It always starts a drillable synthetic metric
    // that does not subsume the child.
    return runSupplierWithScriptException(rm, body, recordsMetricPathNode, breadcrumbs, true, true, false);
  }

  @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT")
  public static <T> T runSupplierWithScriptException(
      ReevaluationMetrics rm,
      WrapInMetricSupplier<T> body,
      RecordsMetricPathNode recordsMetricPathNode,
      ImmutableList<RecordsMetricPathNode> breadcrumbs,
      boolean drillable,
      boolean wrapInSyntheticMetric,
      boolean subsumeChild)
      throws ScriptException {
    // Reset the system depth to 0 while the body runs; the previous depth is restored afterwards
    int startSystemOrHideInternals = rm.getSystemOrHideInternalsDepth();
    rm.setSystemOrHideInternalsDepth(0);
    // The synthetic metric is started before BODY and stopped after it, so BODY is always nested
    // inside it.
    if (wrapInSyntheticMetric) {
      rm.startSynthetic(recordsMetricPathNode, breadcrumbs, subsumeChild);
    }
    rm.start(ReevaluationMetrics.Kind.BODY);
    try {
      return body.get();
    } finally {
      // The finally block also runs when the body throws. BODY and the synthetic metric are always
      // stopped, and the saved depth is always restored.
      rm.stop(ReevaluationMetrics.Kind.BODY);
      if (wrapInSyntheticMetric) {
        // stopSynthetic may return null when collection failed or was aborted. A non-null result
        // is assumed to be a Metric.
        Metric metric = (Metric) rm.stopSynthetic(recordsMetricPathNode);
        if (metric == null) {
          LOG.debug("Synthetic metric not captured. An error may have occurred in metrics collection, or metrics collection may have been aborted due to high memory usage.");
        } else if (!drillable) {
          metric.clearBody();
        }
      }
      rm.setSystemOrHideInternalsDepth(startSystemOrHideInternals);
    }
  }

  public static Expression toWrapInMetricExpression(
      RecordsMetricPathNode recordsMetricPathNode,
      ImmutableList<RecordsMetricPathNode> breadcrumbs,
      boolean isDrillable,
      Expression body) {
    // A null or empty body is returned unchanged, so no wrapper call is built around nothing.
    if (body.isNullOrEmpty()) {
      return body;
    }

    String isDrillableExpression = isDrillable
        ? "fn!true()" : "fn!false()";

    String expr = String.format(EXPR_TEMPLATE,
        WRAP_IN_METRIC_FN_ID.getName(),
        recordsMetricPathNode.toExpression(),
        getBreadcrumbsAsListOfMapExpression(breadcrumbs),
        isDrillableExpression,
        body.getEvaluableExpression());

    return Expression.fromStoredForm(expr);
  }

  /**
   * Example: breadcrumbs [a, b] give fn!cast('type!{...}Map?list', {a,b}), where a and b are the
   * toExpression() results. Null breadcrumbs give the same cast around {}.
   */
  private static String getBreadcrumbsAsListOfMapExpression(ImmutableList<RecordsMetricPathNode> breadcrumbs) {
    // The list is cast to a list of maps, also when the breadcrumbs are empty or null.
    String breadcrumbsListWithOuterCast = "fn!cast('type!{http://www.appian.com/ae/types/2009}Map?list', {";
    if (breadcrumbs != null) {
      String[] elementExpressions = breadcrumbs.stream()
          .map(RecordsMetricPathNode::toExpression)
          .toArray(String[]::new);
      breadcrumbsListWithOuterCast += String.join(",", elementExpressions);
    }
    breadcrumbsListWithOuterCast += "})";
    return breadcrumbsListWithOuterCast;
  }

  /**
   * A Supplier that throws a ScriptException, for compatibility with AEL functions.
   * Use this if passing another Supplier to {@link #runSupplierWithScriptException}.
   */
  public interface WrapInMetricSupplier<T> {
    /**
     * @throws ScriptException If the supplied code throws an AEL error.
     */
    T get() throws ScriptException;
  }
}
