/*
 * Resolves identifiers lazily in an event context through the execution core access; the Long
 * constructor calls intValue on processId, so a null id throws NullPointerException.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.services.Services;
import com.torneno.services.ServiceContext;

public class EventBindings extends CoreAccessBindings {

  public EventBindings(ServiceContext sc, Long processId) {
    super(Services.getCoreAccessExecution(sc), Type.EVENT_ID.valueOf(processId.intValue()));
  }

  public EventBindings(ServiceContext sc, Value context) {
    super(Services.getCoreAccessExecution(sc), context);
  }

}
