/*
 * Runs one visitor over one or more parse trees on first request and caches the outcome. The
 * visitor is built once in the constructor from the supplier, and the first getVisitorResults call
 * walks every tree with it, so results from all trees accumulate in that single visitor. Each
 * walk's duration is reported to the observer together with the environment's expressions monitor.
 */
package com.torneno.record.service.visitor;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.monitoring.ExpressionsMonitor;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.tree.visitor.RuleTraversingTreeVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/**
 * Accept the entire parseTree and return the results. Subsequent calls to get the results will return the same results
 * without re-accepting the visitor
 */
public class VisitorHelper<T> {
  private final RuleTraversingTreeVisitor<T> visitor;
  private final Collection<Tree> parseTrees;
  private final ExpressionEnvironment expressionEnvironment;
  private final BiConsumer<Double, ExpressionsMonitor> observeDiscoveryTime;

  private boolean visitorAccepted = false;

  public VisitorHelper(
      Tree parseTree,
      boolean searchSystemRules,
      ExpressionEnvironment expressionEnvironment,
      BiFunction<Boolean, ExpressionEnvironment, RuleTraversingTreeVisitor<T>> visitorSupplier,
      BiConsumer<Double, ExpressionsMonitor> observeDiscoveryTime) {
    // A single tree is wrapped in a one-element collection so both constructors share the same
    // walking loop.
    this.parseTrees = Collections.singleton(parseTree);
    this.expressionEnvironment = expressionEnvironment;
    this.visitor = visitorSupplier.apply(searchSystemRules, expressionEnvironment);
    this.observeDiscoveryTime = observeDiscoveryTime;
  }

  public VisitorHelper(
      Collection<Tree> parseTrees,
      boolean searchSystemRules,
      ExpressionEnvironment expressionEnvironment,
      BiFunction<Boolean, ExpressionEnvironment, RuleTraversingTreeVisitor<T>> visitorSupplier,
      BiConsumer<Double, ExpressionsMonitor> observeDiscoveryTime) {
    this.parseTrees = parseTrees;
    this.expressionEnvironment = expressionEnvironment;
    this.visitor = visitorSupplier.apply(searchSystemRules, expressionEnvironment);
    this.observeDiscoveryTime = observeDiscoveryTime;
  }

  public T getVisitorResults() {
    if (!visitorAccepted) {
      for (Tree parseTree : parseTrees) {
        if (parseTree != null) {
          Stopwatch stopwatch = new Stopwatch();
          parseTree.accept(visitor);
          // The stopwatch reading is divided by one million before reporting, so 2,500,000 becomes
          // 2.5; null trees are skipped and report no time.
          observeDiscoveryTime.accept(stopwatch.measureNanos() / 1000000.0, expressionEnvironment.getExpressionsMonitor());
        }
      }
      // Set only after every tree is walked; if a walk throws, a later call walks all trees again
      // with the same, partly filled visitor.
      visitorAccepted = true;
    }
    // Later calls return this without walking again.
    return visitor.getResult();
  }
}
