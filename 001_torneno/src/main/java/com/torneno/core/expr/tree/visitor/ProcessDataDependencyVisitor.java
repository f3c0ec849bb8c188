/*
 * Gathers the ids of variables in a process-only or default domain found in a tree, together with
 * the process data dependencies of the rules it references. Every visitor in one traversal shares
 * a single Context, so the set of visited rule UUIDs is shared. As a result, each rule's
 * dependencies are added at most once per traversal. Child visitors fill their own sets, which are
 * merged into the parent through visitChildResult.
 */
package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.Variable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Traverses a tree and provides the process data that is referenced within the tree.
 * It will recursively traverse rules and include any process data referenced within.
 */
public class ProcessDataDependencyVisitor implements TreeVisitor<Set<Id>> {

  private static final class Context implements TreeContext {

    private final RuleRepository ruleRepository;
    private final Set<Id> visitedRuleIds = new HashSet<>();
    private final Set<String> visitedRuleUuids = new HashSet<>();

    private Context(RuleRepository ruleRepository) {
      this.ruleRepository = ruleRepository;
    }

    @Override
    public TreeContext childTreeContext(Tree childTree, int childTreeIndex, String keyword) {
      // Returns itself for every child, so the whole traversal shares one instance and one
      // visited-UUID set.
      return this;
    }

    @Override
    public boolean isTopMostTreeContext() {
      return true;
    }

    public boolean checkForRecursion(String uuid) {
      // Returns true the first time a UUID is seen and false afterwards, so a rule reached twice,
      // or from within itself, is expanded only once.
      return visitedRuleUuids.add(uuid);
    }
  }

  private final Context context;
  private final Set<Id> referencedVariables = new HashSet<>();

  public ProcessDataDependencyVisitor(RuleRepository ruleRepository) {
    this(new Context(ruleRepository));
  }

  private ProcessDataDependencyVisitor(Context context) {
    this.context = context;
  }

  @Override
  public void visitChildResult(Set<Id> childResult) {
    referencedVariables.addAll(childResult);
  }

  @Override
  public Set<Id> getResult() {
    // Read-only view of the live set, so entries added later still show through it.
    return Collections.unmodifiableSet(referencedVariables);
  }

  @Override
  public TreeVisitor<Set<Id>> createChildVisitor(TreeContext childTreeContext) {
    // Each child gets a new visitor with an empty set but the same shared context.
    return new ProcessDataDependencyVisitor(context);
  }

  @Override
  public void visit(Variable variable) {
    Id id = variable.getId();
    Domain domain = id.getDomain();
    // A variable in the default domain is collected; a variable in any domain that is neither
    // process-only nor default is skipped.
    if (domain.isProcessOnly() || domain.isDomain(Domain.DEFAULT)) {
      referencedVariables.add(id);
    }
  }

  @Override
  public void visit(FreeformRule freeformRule) {
      Rule rule = freeformRule.getInitialRule();
      // The initial rule's UUID is the key, so only the first FreeformRule for a given rule adds
      // its dependencies.
      if (context.checkForRecursion(rule.getUuid())) {
        referencedVariables.addAll(rule.getProcessDataDependencies(context.ruleRepository));
      }
  }
}
