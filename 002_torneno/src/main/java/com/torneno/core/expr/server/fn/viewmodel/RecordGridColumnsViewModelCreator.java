/*
 * Record-grid variant of the grid columns creator that creates no edit secondary action;
 * everything else is inherited.
 */
package com.torneno.core.expr.server.fn.viewmodel;

public final class RecordGridColumnsViewModelCreator extends GridColumnsViewModelCreator {
  public RecordGridColumnsViewModelCreator(ViewModelDispatcher<BaseConfigPanelViewModel> dispatcher) {
    super(dispatcher);
  }

  @Override
  public boolean createEditSecondaryAction() {
    return false;
  }
}
