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

public class ProcessModelBindings extends CoreAccessBindings {
  public static final Set<Domain> IGNORE_DOMAIN = Collections.unmodifiableSet(Collections.singleton(Domain.RI));

  public static final Domain DEFAULT_DOMAIN = Domain.PV;

  public ProcessModelBindings(ServiceContext sc, Long pmId) {
    // Unlike the static helpers, a null pmId throws NullPointerException here.
    super(Services.getCoreAccessDesign(sc), Type.PROCESS_MODEL.valueOf(pmId.intValue()));
  }

  public ProcessModelBindings(ServiceContext sc, Value context) {
    super(Services.getCoreAccessDesign(sc), context);
  }

  /**
   * Creates a new AppianBindings object containing bindings for the given Id variables.
   * <p>
   * 
   * @param variables - the objects whose implementations would be inserted into the new bindings.
   * @param pmId - the process model id within which the variables are resolved
   * @param sc - the security context
   */
  public static AppianBindings createBindings(Set<Id> variables, Long pmId, ServiceContext sc) {
    // Process models resolve through the design CoreAccess rather than the execution one.
    CoreAccess ca = Services.getCoreAccessDesign(sc);
    Value context = processModelIdToValue(pmId);
    return createBindings(variables, ca, context);
  }

  public static void addBindings(AppianBindings bindings, Set<Id> variables, Long pmId, ServiceContext sc) {
    CoreAccess ca = Services.getCoreAccessDesign(sc);
    Value context = processModelIdToValue(pmId);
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
   * @param pmId - the process model id within which to perform the query
   * @param sc - the security context
   */
  public static void addBindings(AppianBindings bindings, Set<Id> variables, AppianBindings availableBindings,
      boolean fetchMissingVariables, Long pmId, ServiceContext sc) {

    CoreAccess ca = Services.getCoreAccessDesign(sc);
    Value context = processModelIdToValue(pmId);
    // As for processes, the lookup in availableBindings falls back to the PV domain.
    addBindings(bindings, variables, availableBindings, fetchMissingVariables, DEFAULT_DOMAIN, ca, context);
  }

  private static Value<Integer> processModelIdToValue(Long pmId) {
    // Narrowed to int, so ids above Integer.MAX_VALUE wrap negative. A null id gives a
    // PROCESS_MODEL value holding null.
    return pmId == null ? Type.PROCESS_MODEL.valueOf((Integer) null) : Type.PROCESS_MODEL.valueOf(pmId.intValue());
  }
}
