/*
 * Singleton dispatcher holding the ordered list of creators for single parameter values in the
 * config panel. The list is built on the first call to generateCreatorList and reused on every
 * later call. Creators that dispatch nested values receive this same instance. dispatch goes
 * through the interface default createConfigPanelViewModel, so each result gets the standard edit
 * action where its creator allows one.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Dispatcher for the non keyworded parameters, an individual creator has the ability to return
 * null, when this happens subsequent creators should be tried.
 */
public final class ConfigPanelChildViewModelDispatcher extends BaseViewModelDispatcher<ConfigPanelViewModelCreator,BaseConfigPanelViewModel> {
  private static final ConfigPanelChildViewModelDispatcher INSTANCE = new ConfigPanelChildViewModelDispatcher();
  private List<ConfigPanelViewModelCreator> creatorList;

  private ConfigPanelChildViewModelDispatcher() {
  }

  public static ConfigPanelChildViewModelDispatcher getInstance() {
    return INSTANCE;
  }

  @Override
  protected BaseConfigPanelViewModel dispatch(ConfigPanelViewModelCreator viewModelCreator, ViewModelCreatorParameters params) throws ScriptException {
    return viewModelCreator.createConfigPanelViewModel(params);
  }

  @Override
  protected List<ConfigPanelViewModelCreator> generateCreatorList() {
    if (creatorList == null) {
      // Order matters: specific creators such as the conditional display one come first, and
      // LiteralViewModelCreator and ExpressionViewModelCreator sit at the end, after every
      // specialised creator.
      creatorList = Lists.newArrayList(
              new ConditionalDisplayViewModelCreator(this),
              new ValueSaveIntoViewModelCreator(),
              new GridColumnsViewModelCreator(this),
              new GridPageSizeViewModelCreator(),
              new SortInfoViewModelCreator(this),
              new GridColumnNavigationLinkViewModelCreator(),
              SortInfoPickerViewModelCreator.getInstance(),
              GridLayoutSortFieldViewModelCreator.getInstance(),
              new SortOrderViewModelCreator(),
              new ClearableNavigationLinkViewModelCreator(),
              new NavigationLinkViewModelCreator(),
              SelectComponentLinkViewModelCreator.getInstance(),
              LiteralViewModelCreator.getInstance(),
              ExpressionViewModelCreator.getInstance()
      );
    }
    return creatorList;
  }
}
