package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;

/**
 * Helper class for the {@link SortInfoViewModelCreator} related classes.
 */
public final class SortInfoViewModelCreatorHelper {

  private static final String SORT_INFO = "sortinfo";

  private SortInfoViewModelCreatorHelper() {
  }

  // parent must not be a list
  public static boolean isSortInfoNode(ParseModel parseModel, ParseModel parentParseModel) {
    // The name matches case-insensitively. A null parent, such as a top-level node, also
    // qualifies.
    return parseModel.getType() == ParseModelNodeType.KEYWORDED
        && parseModel.isSystemRule()
        && SORT_INFO.equalsIgnoreCase(parseModel.getName())
        && (parentParseModel == null || !parentParseModel.isList());
  }

}
