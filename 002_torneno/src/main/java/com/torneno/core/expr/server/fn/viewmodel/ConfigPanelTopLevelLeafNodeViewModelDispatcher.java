/*
 * Adapts a child dispatcher to the parent level: dispatch builds one child view model and wraps it
 * in a ConfigPanelParentViewModel with no ancestor link. A null dispatcher is rejected at
 * construction with NullPointerException.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.google.common.base.Preconditions;

public final class ConfigPanelTopLevelLeafNodeViewModelDispatcher implements ViewModelDispatcher<ConfigPanelParentViewModel> {
  private ViewModelDispatcher<BaseConfigPanelViewModel> dispatcher;

  public ConfigPanelTopLevelLeafNodeViewModelDispatcher(ViewModelDispatcher<BaseConfigPanelViewModel> dispatcher) {
    this.dispatcher = Preconditions.checkNotNull(dispatcher);
  }

  @Override
  public ConfigPanelParentViewModel dispatch(ViewModelCreatorParameters params) throws ScriptException {
    BaseConfigPanelViewModel childViewModel = dispatcher.dispatch(params);
    return new ConfigPanelParentViewModel(childViewModel);
  }
}
