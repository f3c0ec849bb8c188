/*
 * A record reference visitor that collects references from the tree it visits but never descends
 * into the bodies of referenced rules. Its child visitors are built the same way and are given the
 * parent's results and visited-rule set.
 */
package com.torneno.record.service.visitor;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.visitor.RuleTraversingTreeVisitor;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

public class RecordReferenceNonRuleTraversingVisitor extends RecordReferenceVisitor {

    /**
     * The Boolean argument controls whether system rules are visited, and rules are resolved by id
     * through the environment's rule repository.
     */
    public static final BiFunction<Boolean, ExpressionEnvironment, RuleTraversingTreeVisitor<RecordReferenceVisitorResults>>
            SUPPLIER = (searchSystemRules, expressionEnvironment) ->
            new RecordReferenceNonRuleTraversingVisitor(
                    searchSystemRules,
                    id -> expressionEnvironment.getRuleRepository().getRuleById(id));

    public RecordReferenceNonRuleTraversingVisitor(boolean visitSystemRules,
                                                   Function<Id, Rule> ruleResolver) {
        super(visitSystemRules, ruleResolver);
    }

    protected RecordReferenceNonRuleTraversingVisitor(boolean visitSystemRules,
                                                      Function<Id, Rule> ruleResolver,
                                                      RecordReferenceVisitorResults results,
                                                      Set<String> visitedRules) {
        super(visitSystemRules, ruleResolver, results, visitedRules);
    }

    @Override
    public boolean traverseRule(Rule rule) {
        return false;
    }

    @Override
    public TreeVisitor<RecordReferenceVisitorResults> createChildVisitor(TreeContext treeContext) {
        // The child is given this visitor's flags, resolver, results object and visitedRules, so
        // it keeps the same rule-skipping behaviour.
        return new RecordReferenceNonRuleTraversingVisitor(
                visitSystemRules,
                ruleResolver,
                results,
                visitedRules);
    }
}
