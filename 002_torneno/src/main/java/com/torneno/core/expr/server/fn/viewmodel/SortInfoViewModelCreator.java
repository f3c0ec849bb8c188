/*
 * Builds the config panel and navigator views for a sortInfo system rule call that is not directly
 * inside a list. The config panel wraps the keyworded child views, produced with the dispatcher,
 * in a SortInfoViewModel after setting each child's edit action to two levels. The navigator
 * reuses the keyworded navigator but points the node and its leaf children at the parent's path.
 * It accepts the sort field browse data as an optional parameter.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.server.fn.viewmodel.ViewModelCreatorParameters.OptionalParameter;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

/**
 * A config panel view model creator for sortinfo nodes.
 */
public class SortInfoViewModelCreator implements ConfigPanelViewModelCreator, NavigatorViewModelCreator {

  private ViewModelDispatcher<BaseConfigPanelViewModel> dispatcher;

  /**
   * Leaves the dispatcher null, and that null is what createConfigPanelViewModel0 passes to the
   * child creator.
   */
  public SortInfoViewModelCreator() {
  }

  public SortInfoViewModelCreator(ViewModelDispatcher<BaseConfigPanelViewModel> dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public boolean handles(ViewModelCreatorParameters params, ParseModelNodeType nodeType) {
    return SortInfoViewModelCreatorHelper.isSortInfoNode(params.getCurrentParseModel(), params.getParentParseModel());
  }

  @Override
  public BaseConfigPanelViewModel createConfigPanelViewModel0(ViewModelCreatorParameters params) throws ScriptException {
    KeywordedViewModelCreator childCreator = new KeywordedViewModelCreator(dispatcher);
    List<? extends ConfigPanelViewModel> children = childCreator.createConfigPanelViewModel(params);
    
    for (ConfigPanelViewModel child : children) {
      // Only children that are BaseConfigPanelViewModel instances and have an edit action are
      // changed; others go into the children list as they are.
      if (child instanceof BaseConfigPanelViewModel) {
        BaseConfigPanelViewModel baseConfigPanelViewModel = (BaseConfigPanelViewModel) child;
        Optional<EditSecondaryActionViewModel> editActionViewModel = baseConfigPanelViewModel.getEditAction();
        if (editActionViewModel.isPresent()) {
          editActionViewModel.get().setLevels(2);
        }
      }
    }

    return new SortInfoViewModel(params.getCurrentParseModel()).setChildren(children);
  }

  @Override
  public NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params) throws ScriptException {
    NavigatorViewModel navigatorViewModel = KeywordedNavigatorViewModelCreator.getInstance().createNavigatorViewModel(params);
    String parentPath = ParentNavigatorViewModelCreator.getParentPath(params);
    // overriding the keyworded navigator view model so leaf children (i.e. field and ascending) select the parent path.
    for (NavigatorViewModel child : navigatorViewModel.getChildren()) {
      // Only leaf children are redirected; a child with its own children keeps the selection value
      // from the keyworded navigator.
      if (child.isLeaf()) {
        child.setSelectionValue(parentPath);
      }
    }
    // the sortinfo node itself also selects the parent path.
    return navigatorViewModel.setSelectionValue(parentPath);
  }
  
  @Override
  public boolean getIsResettable(BaseConfigPanelViewModel viewModel) {
    return false;
  }

  @Override
  public List<OptionalParameter> acceptedAdditionalParameters() {
    // A new list is returned on each call, so callers may change it without affecting later calls.
    return Lists.newArrayList(OptionalParameter.SORT_FIELD_BROWSE_DATA);
  }

}
