/*
 * Does its checks as static, null-tolerant name tests. Rule and field names are compared
 * case-insensitively against fixed names, so differently cased spellings still match.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.data.parsemodel.ParseModel;

/**
 * Checks whether a ParseModel is the columns field of a gridLayoutColumns or recordGridLayoutColumns system rule,
 * and whether a ParseModel is a list made only of gridLayoutColumn system rules.
 */
public final class GridColumnsViewModelCreatorHelper {

  public static final String COLUMN_SYS_RULE = "gridLayoutColumn";
  private static final String RECORD_GRID_SYS_RULE = "recordGridLayoutColumns";
  private static final String GRID_SYS_RULE = "gridLayoutColumns";
  private static final String COLUMNS = "columns";

  private GridColumnsViewModelCreatorHelper() {}

  /**
   * Both models must be non-null. The parent is matched by its system rule name, and the child by
   * its element name "columns", not by its own rule name.
   */
  public static boolean isGridColumnsField(ParseModel parseModel, ParseModel parentParseModel) {
    return parseModel != null && parentParseModel != null && parentParseModel.isSystemRule() &&
        isParentGridLayoutColumns(parentParseModel.getName()) && COLUMNS.equalsIgnoreCase(parseModel.getElementName());
  }

  private static boolean isParentGridLayoutColumns(String parentParseModelName) {
    return GRID_SYS_RULE.equalsIgnoreCase(parentParseModelName) || RECORD_GRID_SYS_RULE.equalsIgnoreCase(
        parentParseModelName);
  }

  /**
   * Non-positional and null input return false. An empty list returns true because no child
   * rejects it. For example, a list of two gridLayoutColumn rules and one literal returns false
   * when the loop reaches the literal.
   */
  public static boolean isArrayOfGridLayoutColumn(ParseModel<ParseModel> parseModel) {
    if (parseModel == null || !parseModel.isPositional()) {
      return false;
    }
    for (ParseModel child : parseModel.getChildren()) {
      if (!child.isSystemRule() || !COLUMN_SYS_RULE.equalsIgnoreCase(child.getName())) {
        return false;
      }
    }
    return true;
  }


}
