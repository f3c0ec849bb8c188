/*
 * Singleton select-component link creator for record grids whose only difference from its parent
 * is that it creates no edit secondary action.
 */
package com.torneno.core.expr.server.fn.viewmodel;

/**
 * A {@link SelectComponentLinkViewModelCreator} that creates no edit secondary action.
 */
public final class RecordGridSelectComponentLinkViewModelCreator extends SelectComponentLinkViewModelCreator {
  /**
   * Created eagerly, and the private constructor keeps it the only instance.
   */
  private static final RecordGridSelectComponentLinkViewModelCreator INSTANCE = new RecordGridSelectComponentLinkViewModelCreator();

  private RecordGridSelectComponentLinkViewModelCreator()  {}

  public static RecordGridSelectComponentLinkViewModelCreator getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean createEditSecondaryAction() {
    return false;
  }
}
