/*
 * Record-grid page-size creator that offers page sizes 5, 10, 25, 50 and 100, defaults to 25 and
 * creates no edit secondary action.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Locale;

public class RecordGridPageSizeViewModelCreator extends GridPageSizeViewModelCreator {
  /**
   * Labels and values are parallel by index, and the same labels are returned for every locale.
   */
  private static final String[] DROPDOWN_LABELS = new String[]{"5", "10", "25", "50", "100"};
  private static final Integer[] DROPDOWN_VALUES = new Integer[]{5, 10, 25, 50, 100};
  /**
   * The default of 25 is one of the dropdown values, so it appears as a selectable choice.
   */
  private static final Value<Integer> DEFAULT_PAGE_SIZE = Type.INTEGER.valueOf(25);

  @Override
  protected Integer[] getDropdownValues() {
    return DROPDOWN_VALUES;
  }

  @Override
  protected String[] getDropdownLabels(Locale locale) {
    return DROPDOWN_LABELS;
  }

  @Override
  protected Value<Integer> getDefaultPageSize() {
    return DEFAULT_PAGE_SIZE;
  }

  @Override
  public boolean createEditSecondaryAction() {
    return false;
  }
}
