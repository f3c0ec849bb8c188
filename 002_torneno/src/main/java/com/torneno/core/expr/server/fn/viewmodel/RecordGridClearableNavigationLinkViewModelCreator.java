package com.torneno.core.expr.server.fn.viewmodel;

/**
 * A {@link ClearableNavigationLinkViewModelCreator} that creates no edit secondary action.
 */
public class RecordGridClearableNavigationLinkViewModelCreator extends ClearableNavigationLinkViewModelCreator {
  /**
   * Overrides the parent so clearable links in record grids get no edit action.
   */
  @Override
  public boolean createEditSecondaryAction() {
    return false;
  }
}
