/*
 * Singleton navigation link creator for record grids that differs from its parent only in creating
 * no edit secondary action.
 */
package com.torneno.core.expr.server.fn.viewmodel;

/**
 * A {@link NavigationLinkViewModelCreator} that creates no edit secondary action.
 */
public final class RecordGridNavigationLinkViewModelCreator extends NavigationLinkViewModelCreator {
  /**
   * Created eagerly, and the private constructor keeps it the only instance.
   */
  private static final RecordGridNavigationLinkViewModelCreator INSTANCE = new RecordGridNavigationLinkViewModelCreator();

  private RecordGridNavigationLinkViewModelCreator()  {}

  public static RecordGridNavigationLinkViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean createEditSecondaryAction() {
    return false;
  }
}
