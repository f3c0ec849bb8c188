/*
 * Singleton dispatcher that holds the ordered creators for record-grid config-panel children and
 * builds a child by calling the chosen creator. Creators constructed with this dispatcher send
 * their own nested children back through it, so those children are built with the same record-grid
 * creators. The list is created on the first generateCreatorList call and reused afterwards.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;
import com.google.common.collect.Lists;

import java.util.List;

public final class RecordGridConfigPanelChildViewModelDispatcher
    extends BaseViewModelDispatcher<ConfigPanelViewModelCreator, BaseConfigPanelViewModel> {
  private static final RecordGridConfigPanelChildViewModelDispatcher INSTANCE = new RecordGridConfigPanelChildViewModelDispatcher();
  /**
   * Null until generateCreatorList first runs, then kept for the life of the singleton.
   */
  private List<ConfigPanelViewModelCreator> creatorList;

  private RecordGridConfigPanelChildViewModelDispatcher() {
  }

  public static RecordGridConfigPanelChildViewModelDispatcher getInstance() {
    return INSTANCE;
  }

  @Override
  protected BaseConfigPanelViewModel dispatch(ConfigPanelViewModelCreator viewModelCreator, ViewModelCreatorParameters params) throws ScriptException {
    // Delegates straight to the selected creator; any ScriptException it throws propagates to the
    // caller.
    return viewModelCreator.createConfigPanelViewModel(params);
  }

  @Override
  protected List<ConfigPanelViewModelCreator> generateCreatorList() {
    // Built only once and cached, so every later call returns the same list instance and the same
    // creator objects.
    if (creatorList == null) {
      // Record-grid-specific creators come first, and the general literal and expression creators
      // come last.
      creatorList = Lists.newArrayList(
          new ConditionalDisplayViewModelCreator(this),
          new ValueSaveIntoViewModelCreator(),
          new RecordGridColumnsViewModelCreator(this),
          new RecordGridPageSizeViewModelCreator(),
          new SortInfoViewModelCreator(this),
          new GridColumnNavigationLinkViewModelCreator(),
          SortInfoPickerViewModelCreator.getInstance(),
          new SortOrderViewModelCreator(),
          GridLayoutSortFieldViewModelCreator.getInstance(),
          new RecordGridClearableNavigationLinkViewModelCreator(),
          RecordGridNavigationLinkViewModelCreator.getInstance(),
          RecordGridSelectComponentLinkViewModelCreator.getInstance(),
          LiteralViewModelCreator.getInstance(),
          ExpressionViewModelCreator.getInstance()
          );
    }
    return creatorList;
  }
}
