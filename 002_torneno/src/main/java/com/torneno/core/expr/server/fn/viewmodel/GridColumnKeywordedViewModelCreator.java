/*
 * Claims gridLayoutColumn system-rule nodes that sit in a grid's columns array and renders them
 * with the keyworded creator. It links back two levels instead of one through the grandparent
 * ancestor link creator.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.torneno.core.data.parsemodel.ParseModelNodeType;

public class GridColumnKeywordedViewModelCreator extends KeywordedViewModelCreator {

    public GridColumnKeywordedViewModelCreator(ViewModelDispatcher<BaseConfigPanelViewModel> childViewModelDispatcher) {
        super(childViewModelDispatcher);
    }

    @Override
    protected DesignViewAncestorLinkViewModelCreator getAncestorLinkViewModelCreator() {
        return GrandparentAncestorLinkViewModelCreator.getInstance();
    }

    @Override
    public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType parseModelNodeType) {
        ParseModel child = params.getCurrentParseModel();
        // The rule name match ignores case, so any capitalization of gridLayoutColumn qualifies.
        if (child.isSystemRule() && "gridLayoutColumn".equalsIgnoreCase(child.getName())) {
            ParseModelNavigator parseModelNavigator = params.getParseModelNavigator();
            int requiredDepth = getAncestorLinkViewModelCreator().getPathNavigationLevel();
            // With the required depth of 2, a node only one level below the root is rejected here
            // before navigateUp is attempted.
            if (parseModelNavigator.getNavigationDepth() < requiredDepth) {
                // Cannot navigate back enough levels to compare the parseModel at desired level with the parent
                return false;
            }

            ParseModel parent = params.getParentParseModel();
            // This moves the navigator held by params, so after this call it stays at that
            // ancestor whatever the result.
            parseModelNavigator.navigateUp(requiredDepth);
            ParseModel parentofParent = parseModelNavigator.getCurrent();
            return GridColumnsViewModelCreatorHelper.isGridColumnsField(parent, parentofParent)
                    && GridColumnsViewModelCreatorHelper.isArrayOfGridLayoutColumn(parent);
        }
        return false;
    }
}
