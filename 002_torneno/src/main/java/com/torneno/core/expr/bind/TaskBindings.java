/*
 * Resolves identifiers lazily in a task context through the execution core access, and offers a
 * static helper that fetches a task's variables into existing bindings.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.services.CoreAccess;
import com.torneno.core.services.Services;
import com.torneno.services.ServiceContext;

import java.util.Set;

public class TaskBindings extends CoreAccessBindings {

  public static final Domain DEFAULT_DOMAIN = Domain.TP;

  /**
   * intValue is called on taskId, so unlike addBindings this constructor does not accept a null
   * id.
   */
  public TaskBindings(ServiceContext sc, Long taskId) {
    super(Services.getCoreAccessExecution(sc), Type.TASK.valueOf(taskId.intValue()));
  }

  public TaskBindings(ServiceContext sc, Value context) {
    super(Services.getCoreAccessExecution(sc), context);
  }

  public static void addBindings(AppianBindings bindings, Set<Id> variables, Long taskId, ServiceContext sc) {
    CoreAccess ca = Services.getCoreAccessExecution(sc);
    Value context = taskIdToValue(taskId);
    addBindings(bindings, variables, ca, context);
  }

  private static Value taskIdToValue(Long taskId) {
    // A null taskId becomes a TASK value holding null instead of failing, and the inherited
    // addBindings then skips deferred results and returns early on an empty set.
    return taskId == null ? Type.TASK.valueOf((Integer) null) : Type.TASK.valueOf(taskId.intValue());
  }
}
