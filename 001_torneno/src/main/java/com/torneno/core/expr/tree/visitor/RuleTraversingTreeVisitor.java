package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.Variable;

import java.util.function.Function;

/**
 * This interface exposes methods for interacting with rules and their parameters that
 * enable a TreeVisitor to traverse into rules pretty easily
 */
public interface RuleTraversingTreeVisitor<T> extends TreeVisitor<T> {

  /**
   * Creates a treeContext for the Trees that are part of the rules body (freeformRule.getBody())
   * to be visited.
   * @param rule - The rule the TreeVisitor is about to traverse.
   * @param parameterIds - The names of the parameters that are mapped to ruleInputs.  These come
   * from the FreeformRule's parameter ids in the tree if the FreeformRule has inputs.  If the TreeVisitor
   * is visiting a FreeformRule without inputs there may be parameterIds, but no ruleInputs.
   * @param ruleInputs - The inputs to the rule.  Typically, these will be the children of a FreeformRule but
   * they can be null or alternative inputs if the TreeVisitor is visiting the rule's behavior elsewhere
   * such as in an expression rule interface.
   * @return The TreeContext
   */
  default TreeContext createRuleTreeContext(Rule rule, Id[] parameterIds, Tree[] ruleInputs) {
    // Returns null by default, leaving implementers that don't track parameters without a
    // rule-specific context.
    return null;
  }

  /**
   * Returns whether the visitor should traverse into the provided rule
   */
  boolean traverseRule(Rule rule);

  /**
   * Given a ruleId, resolves the identifier to the corresponding Rule
   */
  Function<Id, Rule> getRuleResolver();

  @Override
  default void visit(FreeformRule freeformRule) {

    // Overriding this replaces the fallback to visit(Tree), so implementers see FreeformRule nodes
    // only here. When no rule is found, or traverseRule returns false, the rule body is skipped.
    // Nothing here tracks rules already entered; that is left to traverseRule.
    Function<Id, Rule> ruleResolver = getRuleResolver();
    Rule rule = ruleResolver.apply(freeformRule.getId());
    if (rule != null && traverseRule(rule)) {
      rule.accept(this, freeformRule.getParameterIds(ruleResolver), freeformRule.getBody());
    }
  }

  @Override
  default void visit(FunctionCall functionCall) {

    Function<Id, Rule> ruleResolver = getRuleResolver();
    // The call's id is also tried as a rule. When it resolves to no rule, nothing is visited and
    // visit(Tree) is not reached either.
    Rule rule = ruleResolver.apply(functionCall.getId());
    if (rule != null && traverseRule(rule)) {
      rule.accept(this, functionCall.getParameterIds(ruleResolver), functionCall.getBody());
    }
  }

  @Override
  default void visit(Variable variable) {

    // Only variables in the rule, sys and default domains can refer to rules
    Id variableId = variable.getId();
    Domain variableDomain = variableId.getDomain();
    // A bare reference to a rule is traversed without parameter ids or inputs.
    if (variableDomain.isDomain(Domain.RULE) || variableDomain.isDomain(Domain.SYS) || variableDomain.isDomain(Domain.DEFAULT)) {
      Rule rule = getRuleResolver().apply(variableId);
      if (rule != null && traverseRule(rule)) {
        rule.accept(this);
      }
    }
  }



}
