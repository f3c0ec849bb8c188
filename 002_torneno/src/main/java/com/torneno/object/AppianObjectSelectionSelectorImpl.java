package com.torneno.object;

import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Selects objects and their properties.
 */
public class AppianObjectSelectionSelectorImpl {
  /**
   * The order of selected objects when none is asked for: by name, A to Z.
   */
  public static final List<SortInfo> DEFAULT_SORT_INFO = ImmutableList.of(new SortInfo("name", true));
}
