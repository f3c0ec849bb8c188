package com.torneno.sail;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.UiConfig;

public interface UiService {

  /**
   * Evaluates the interface of the source again, with the updates of the configuration (null when
   * there are none), and gives the new configuration, whose field ui holds the interface.
   */
  Value<Record> reevaluateUiAsValue(UiSource uiSource, UiConfig uiConfig);
}
