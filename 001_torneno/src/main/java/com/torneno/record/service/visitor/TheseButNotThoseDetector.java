package com.torneno.record.service.visitor;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.SignalError;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.visitor.RuleTraversingTreeVisitor;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * The TheseButNotThoseDetector can be used to detect the following scenarios:
 * - THESE: a set of rule UUIDs whose use we look for
 * - BUT NOT THOSE: a different set of rule UUIDs whose use overrides any use of THESE
 * <p>
 * The tree is scanned recursively (non-system rules included). As soon as any of THOSE is found, scanning stops and
 * the result is THOSE. Otherwise the result is THESE_BUT_NOT_THOSE if any of THESE was found, or NEITHER.
 */
public class TheseButNotThoseDetector {
  private final Set<String> theseUuids = new HashSet<>();
  private final Set<String> thoseUuids;

  public enum Result {
    THESE_BUT_NOT_THOSE, THOSE, NEITHER
  }

  /**
   * Both builder setters must be called before build, because a null array makes
   * Collections.addAll throw NullPointerException. The arrays are copied into sets, so later edits
   * to them have no effect.
   */
  public TheseButNotThoseDetector(Builder builder) {
    Collections.addAll(theseUuids, builder.theseUuids);
    thoseUuids = new HashSet<>();
    Collections.addAll(thoseUuids, builder.thoseUuids);
  }

  /**
   * Detect if a parse tree is THESE_BUT_NOT_THOSE, THOSE or NEITHER, stopping early once any of THOSE is found
   */
  public Result detect(Tree parseTree, Function<Id, Rule> ruleResolver) {
    // A new Visitor per call keeps visited rules and the result from leaking between detect calls.
    Visitor visitor = new Visitor(ruleResolver);
    try {
      // A THOSE match escapes from any depth as a signal. The catch turns it into THOSE even if
      // THESE were seen earlier.
      parseTree.accept(visitor);
    } catch (ThoseFoundSignal s) {
      // immediately stop scanning/return
      return Result.THOSE;
    }
    return visitor.getResult();
  }

  private final class Visitor implements RuleTraversingTreeVisitor<Result> {
    private final Function<Id, Rule> ruleResolver;
    private final Set<String> visitedRules = new HashSet<>();

    private Result result = Result.NEITHER;

    private Visitor(Function<Id, Rule> ruleResolver) {
      this.ruleResolver = ruleResolver;
    }

    @Override
    public boolean traverseRule(Rule rule) {
      // Only non-system rules are traversed, and each UUID is traversed once.
      if (rule.isSystem()) return false;
      return visitedRules.add(rule.getUuid());
    }

    @Override
    public Function<Id, Rule> getRuleResolver() {
      return ruleResolver;
    }

    @Override
    public void visitChildResult(Result childResult) {
    }

    @Override
    public Result getResult() {
      return result;
    }

    @Override
    public TreeVisitor createChildVisitor(TreeContext childTreeContext) {
      // We short-circuit ThoseFoundSignal, so we can safely reuse the same visitor for all nodes in the tree
      return this;
    }

    @Override
    public void visit(Variable variable) {
      check(variable.getId());
    }

    @Override
    public void visit(FreeformRule freeformRule) {
      check(freeformRule.getId());
      // The check runs before the rule body is traversed, so a THOSE rule stops the scan without
      // its contents being visited.
      RuleTraversingTreeVisitor.super.visit(freeformRule);
    }

    private void check(Id id) {
      Rule rule = ruleResolver.apply(id);
      // Ids that resolve to no rule are ignored.
      if (rule == null) return;
      String uuid = rule.getUuid();
      if (thoseUuids.contains(uuid)) {
        throw new ThoseFoundSignal();
      }
      // The result only moves from NEITHER to THESE_BUT_NOT_THOSE and never back, so later
      // non-matching nodes keep an earlier match.
      if (theseUuids.contains(uuid)) {
        result = Result.THESE_BUT_NOT_THOSE;
      }
    }
  }

  public static class Builder {

    private String[] theseUuids;
    private String[] thoseUuids;

    public Builder theseUuids(String... uuids) {
      theseUuids = uuids;
      return this;
    }

    public Builder butNotThoseUuids(String... uuids) {
      thoseUuids = uuids;
      return this;
    }

    public TheseButNotThoseDetector build() {
      return new TheseButNotThoseDetector(this);
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Used only as control flow to unwind the traversal.
   */
  private static class ThoseFoundSignal extends SignalError {}
}
