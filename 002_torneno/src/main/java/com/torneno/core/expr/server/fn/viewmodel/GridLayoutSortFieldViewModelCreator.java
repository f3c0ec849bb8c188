/*
 * Restricts the inherited sort field picker to nodes whose parent is a gridLayoutColumn system
 * rule, with the name compared case-insensitively. It is shared as a single eagerly created
 * instance.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.parsemodel.ParseModel;

final class GridLayoutSortFieldViewModelCreator extends SortInfoPickerViewModelCreator {

  private static final String GRID_LAYOUT_COLUMN = "gridLayoutColumn";

  private static final GridLayoutSortFieldViewModelCreator INSTANCE = new GridLayoutSortFieldViewModelCreator();

  private GridLayoutSortFieldViewModelCreator() {
  }

  public static GridLayoutSortFieldViewModelCreator getInstance() {
    return INSTANCE;
  }


  @Override
  protected boolean isAcceptedParent(ParseModel parentParseModel) {
    return parentParseModel != null &&
        parentParseModel.isSystemRule() &&
        GRID_LAYOUT_COLUMN.equalsIgnoreCase(parentParseModel.getName());
  }
}
