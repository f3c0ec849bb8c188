package com.torneno.object;

import com.torneno.core.expr.server.fn.object.ObjectPropertyName;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.paging.PagingInfo;

/**
 * A selection of design objects, read as the dictionaries of their properties.
 */
public interface AppianObjectSelection {

  /**
   * One page of the selected objects, each a dictionary of the given properties; all of them when
   * the paging is null.
   */
  ResultPage getDictionaries(PagingInfo pagingInfo, ObjectPropertyName[] properties);
}
