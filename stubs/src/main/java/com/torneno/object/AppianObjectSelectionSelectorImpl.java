package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Stand-in for the design object repository of the engines, which this program does not host:
 * selects objects and their properties (the objects that the selectors name, or that match the
 * criteria), and refuses reading a selection as not available.
 */
public class AppianObjectSelectionSelectorImpl implements AppianObjectSelection {
  /**
   * The order of selected objects when none is asked for: by name, A to Z.
   */
  public static final List<SortInfo> DEFAULT_SORT_INFO = ImmutableList.of(new SortInfo("name", true));

  private final Criteria criteria;
  private final SelectContext selectContext;
  private final Select[] selectors;

  /**
   * @param criteria the criteria the objects must match, or null
   * @param selectors the selectors naming the objects, or null
   */
  public AppianObjectSelectionSelectorImpl(Criteria criteria, SelectContext selectContext, Select[] selectors) {
    this.criteria = criteria;
    this.selectContext = selectContext;
    this.selectors = selectors;
  }

  /**
   * @throws AppianObjectRuntimeException always: no design object repository is configured
   */
  @Override
  public ResultPage getDictionaries(PagingInfo pagingInfo, ObjectPropertyName[] properties) {
    throw new AppianObjectRuntimeException("selecting objects" + (criteria != null ? " by criteria" : "") +
        (selectors != null ? " by " + selectors.length + " selectors" : "") +
        " is not available: no design object repository is configured (user " +
        selectContext.getContext().getServiceContext().getName() + ")");
  }
}
