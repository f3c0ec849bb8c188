/*
 * Resolves identifiers lazily in a start-event context through the design core access rather than
 * the execution one; the Long constructor calls intValue, so processId must not be null.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.services.Services;
import com.torneno.services.ServiceContext;

public class StartEventBindings extends CoreAccessBindings {
  public StartEventBindings(ServiceContext sc, Long processId) {
    super(Services.getCoreAccessDesign(sc), Type.START_EVENT_ID.valueOf(processId.intValue()));
  }

  public StartEventBindings(ServiceContext sc, Value context) {
    super(Services.getCoreAccessDesign(sc), context);
  }
}
