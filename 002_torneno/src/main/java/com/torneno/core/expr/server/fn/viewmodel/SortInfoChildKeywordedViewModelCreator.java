/*
 * Routes the field and ascending children of a sortInfo call to keyworded config panel views whose
 * ancestor link goes to the grandparent. handles checks, in order, that a parent exists, that the
 * node has a value child and that the navigator is deep enough. It then moves the navigator up by
 * the ancestor creator's level and asks the helper whether the parent is a sortInfo node, given
 * the node it reached.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.torneno.core.data.parsemodel.ParseModelNodeType;

/**
 * A keyworded view model creator for the field and ascending children of a sortinfo node.
 */
public class SortInfoChildKeywordedViewModelCreator extends KeywordedViewModelCreator {

  private static final String FIELD = "field";
  private static final String ASCENDING = "ascending";

  public SortInfoChildKeywordedViewModelCreator(ViewModelDispatcher<BaseConfigPanelViewModel> viewModelDispatcher) {
    super(viewModelDispatcher);
  }

  @Override
  protected DesignViewAncestorLinkViewModelCreator getAncestorLinkViewModelCreator() {
    return GrandparentAncestorLinkViewModelCreator.getInstance();
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType nodeType) {
    ParseModel currentParseModel = params.getCurrentParseModel();
    ParseModel parentParseModel = params.getParentParseModel();
    if (parentParseModel == null) {
      return false;
    }
    if (currentParseModel.getChildCount() == 0) {
      // Just the keyword, no value.
      return false;
    }
    // The same level is used for the depth check and for the upward move, so the move stays within
    // the recorded navigation depth.
    int pathNavigationLevel = getAncestorLinkViewModelCreator().getPathNavigationLevel();
    ParseModelNavigator navigator = params.getParseModelNavigator();
    if (navigator.getNavigationDepth() < pathNavigationLevel) {
      return false;
    }
    // navigateUp runs before the name check and acts on the navigator taken from params, and the
    // parse model it reaches serves as the parent's parent for isSortInfoNode.
    navigator.navigateUp(pathNavigationLevel);
    ParseModel grandparentParseModel = navigator.getCurrent();
    return isFieldOrAscendingNode(currentParseModel)
        && SortInfoViewModelCreatorHelper.isSortInfoNode(parentParseModel, grandparentParseModel);
  }

  /**
   * Element names are compared ignoring case, so Field and ASCENDING match as well.
   */
  private static boolean isFieldOrAscendingNode(ParseModel parseModel) {
    return FIELD.equalsIgnoreCase(parseModel.getElementName())
        || ASCENDING.equalsIgnoreCase(parseModel.getElementName());
  }
}
