package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.services.CoreAccess;
import com.torneno.core.services.Services;
import com.torneno.services.ServiceContext;

import java.util.Collections;
import java.util.Set;

public class ProcessBindings extends CoreAccessBindings {
  public static final Set<Domain> IGNORE_DOMAIN = Collections.unmodifiableSet(Collections.singleton(Domain.RI));

  /**
   * Used when matching against available bindings, so unqualified names also find PV-qualified
   * entries and vice versa.
   */
  public static final Domain DEFAULT_DOMAIN = Domain.PV;

  public ProcessBindings(ServiceContext sc, Long processId) {
    // Uses the execution CoreAccess; a null processId yields a PROCESS value holding null.
    super(Services.getCoreAccessExecution(sc), processIdToValue(processId));
  }

  /**
   * Creates a new AppianBindings object containing bindings for the given Id variables.
   * <p>
   * 
   * @param variables - the objects whose implementations would be inserted into the new bindings.
   * @param processId - the process id within which the variables are resolved
   * @param sc - the security context
   */
  public static AppianBindings createBindings(Set<Id> variables, Long processId, ServiceContext sc) {
    CoreAccess ca = Services.getCoreAccessExecution(sc);
    Value context = processIdToValue(processId);
    // Resolves against the process, using the execution CoreAccess.
    return createBindings(variables, ca, context);
  }

  public static void addBindings(AppianBindings bindings, Set<Id> variables, Long processId, ServiceContext sc) {
    CoreAccess ca = Services.getCoreAccessExecution(sc);
    Value context = processIdToValue(processId);
    addBindings(bindings, variables, ca, context);
  }

  /**
   * Populates bindings for variables using already evaluated bindings.
   * <p>
   * 
   * @param bindings - the bindings to populate
   * @param variables
   * @param availableBindings - the bindings that are already evaluated and may contain the variables
   * @param fetchMissingVariables - true then fetch any variables not contained in availableBindings
   * @param processId - the process id within which to perform the query
   * @param sc - the security context
   */
  public static void addBindings(AppianBindings bindings, Set<Id> variables, AppianBindings availableBindings,
      boolean fetchMissingVariables, Long processId, ServiceContext sc) {

    CoreAccess ca = Services.getCoreAccessExecution(sc);
    Value context = processIdToValue(processId);
    // The lookup in availableBindings falls back to the PV domain.
    addBindings(bindings, variables, availableBindings, fetchMissingVariables, DEFAULT_DOMAIN, ca, context);
  }

  private static Value<Integer> processIdToValue(Long processId) {
    // Narrowed to int: 2147483648L becomes -2147483648. A null id maps to a PROCESS value holding
    // null.
    return processId == null ? Type.PROCESS.valueOf((Integer) null) : Type.PROCESS.valueOf(processId.intValue());
  }

  public ProcessBindings(ServiceContext sc, Value context) {
    super(Services.getCoreAccessExecution(sc), context);
  }

  @Override
  public String toString() {
    // Shows only the context value, not the bound entries.
    return String.valueOf(getContext());
  }
}
