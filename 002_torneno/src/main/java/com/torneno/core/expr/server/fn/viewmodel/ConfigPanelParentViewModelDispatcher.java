/*
 * Chooses among the parent-level creators for a config panel, all built around one shared child
 * dispatcher. The base class also receives a leaf dispatcher wrapping that same child dispatcher.
 * dispatch hands the chosen creator the params through createConfigPanelParentViewModel.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Dispatcher for all config pane models, an individual creator has the ability to return
 * null, when this happens subsequent creators should be tried.
 */
public final class ConfigPanelParentViewModelDispatcher extends BaseViewModelDispatcher<ConfigPanelParentViewModelCreator, ConfigPanelParentViewModel> {
  private final List<ConfigPanelParentViewModelCreator> creatorList;
  public ConfigPanelParentViewModelDispatcher(ViewModelDispatcher<BaseConfigPanelViewModel> dispatcher) {
    super(new ConfigPanelTopLevelLeafNodeViewModelDispatcher(dispatcher));

    // The list is fixed at construction: the grid column and sort info keyworded creators come
    // before the general keyworded one, and PositionalViewModelCreator is last.
    this.creatorList = Lists.newArrayList(
            new GridColumnKeywordedViewModelCreator(dispatcher),
            new SortInfoChildKeywordedViewModelCreator(dispatcher),
            new KeywordedViewModelCreator(dispatcher),
            new PositionalViewModelCreator(dispatcher)
    );
  }

  @Override
  protected ConfigPanelParentViewModel dispatch(ConfigPanelParentViewModelCreator viewModelCreator, ViewModelCreatorParameters params) throws ScriptException {
    return viewModelCreator.createConfigPanelParentViewModel(params);
  }

  @Override
  protected List<ConfigPanelParentViewModelCreator> generateCreatorList() {
    return creatorList;
  }
}
