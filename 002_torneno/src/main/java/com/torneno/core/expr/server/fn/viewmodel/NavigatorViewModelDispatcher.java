/*
 * Singleton dispatcher that owns the ordered list of navigator view-model creators and calls
 * createNavigatorViewModel on the creator chosen for a node.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.google.common.collect.Lists;

import java.util.List;

public final class NavigatorViewModelDispatcher extends
    BaseViewModelDispatcher<NavigatorViewModelCreator, NavigatorViewModel> {

  private static final NavigatorViewModelDispatcher INSTANCE = new NavigatorViewModelDispatcher();

  private List<NavigatorViewModelCreator> creatorList;

  private NavigatorViewModelDispatcher(){}

  public static NavigatorViewModelDispatcher getInstance() {
    return INSTANCE;
  }

  @Override
  protected List<NavigatorViewModelCreator> generateCreatorList() {
    // The list is built on first use rather than in the constructor. Creators such as
    // PositionalNavigatorViewModelCreator call getInstance() in their constructors; during this
    // class's static initialization that would return null and fail the non-null check in
    // ParentViewModelCreator.
    if (creatorList == null) {
      creatorList = Lists.newArrayList(
          // -- Grid navigation
          new SortOrderViewModelCreator(),
          new SortInfoViewModelCreator(),
          new GridColumnNavigationLinkViewModelCreator(),
          // -- Keyworded value handlers
          KeywordedNavigatorViewModelCreator.getInstance(),
          // -- General use handlers
          UnlimitedViewModelCreator.getInstance(),
          GridColumnsViewModelCreator.getNavigationTreeInstance(),
          PositionalNavigatorViewModelCreator.getInstance(),
          // -- Leaf values
          LiteralViewModelCreator.getInstance(),
          VariableViewModelCreator.getInstance(),
          // -- Result handlers
          ExpressionViewModelCreator.getInstance()
      );
    }
    // Later calls return the same cached list.
    return creatorList;
  }

  @Override
  protected NavigatorViewModel dispatch(NavigatorViewModelCreator viewModelCreator,
      ViewModelCreatorParameters params) throws ScriptException {
    return viewModelCreator.createNavigatorViewModel(params);
  }
}
