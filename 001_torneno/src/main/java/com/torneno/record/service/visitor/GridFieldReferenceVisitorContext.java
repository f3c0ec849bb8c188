/*
 * Carries the flags and optional rule inputs that the grid-field visitor passes down while walking
 * a tree: whether a rule is being built, whether the walk is inside a tracked grid parameter, and
 * the rule's parameter ids and input trees when known.
 */
package com.torneno.record.service.visitor;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.visitor.TreeContext;

public class GridFieldReferenceVisitorContext implements TreeContext {

    private final boolean buildingForRule;
    private final boolean inGridFieldTrackedParameter;
    private final Tree[] ruleInputs;
    private final Id[] ruleParameterIds;

    public GridFieldReferenceVisitorContext(boolean buildingForRule, boolean inGridFieldTrackedParameter) {
        // Without rule inputs, both arrays are null, so callers must check for null before
        // indexing.
        this(buildingForRule, null, null, inGridFieldTrackedParameter);
    }

    /**
     * The parameter id and input arrays are stored by reference, index-aligned as passed in.
     */
    public GridFieldReferenceVisitorContext(boolean buildingForRule, Id[] ruleParameterIds, Tree[] ruleInputs, boolean inGridFieldTrackedParameter) {
        this.buildingForRule = buildingForRule;
        this.ruleInputs = ruleInputs;
        this.ruleParameterIds = ruleParameterIds;
        this.inGridFieldTrackedParameter = inGridFieldTrackedParameter;
    }

    public boolean isBuildingForRule() {
        return this.buildingForRule;
    }

    public Id[] getRuleParameterIds() {
        return ruleParameterIds;
    }

    public Tree[] getRuleInputs() {
        return ruleInputs;
    }

    public boolean isInGridFieldTrackedParameter() {
        return inGridFieldTrackedParameter;
    }

    /**
     * No context is derived for child trees; null is returned for every child.
     */
    @Override
    public TreeContext childTreeContext(Tree childTree, int childTreeIndex, String keyword) {
        return null;
    }

    /**
     * This context never reports itself as the top-most context.
     */
    @Override
    public boolean isTopMostTreeContext() {
        return false;
    }
}
