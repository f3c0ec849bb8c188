/*
 * Holds structure bindings keyed by Id, together with a session, a script context built for that
 * session and a type service for callers to use.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.type.TypeService;

/**
 * Maps from an Id to a structure definition or structure value.
 * 
 */
public class StructureBindings extends IdBindings<Structure> {
  private final Session session;
  private final AppianScriptContext context;
  private final TypeService typeService;

  public StructureBindings(Session session) {
    this(session, null);
  }

  protected StructureBindings(Session session, TypeService typeService) {
    this.session = session;

    // Each instance builds its own script context, named and tied to the given session, which
    // callers fetch through getAppianScriptContext.
    context = AppianScriptContextBuilder.init().build();
    context.setName("StructureBindings");
    context.setSession(session);

    // A null typeService falls back to the service locator's type service under the administrator
    // service context; the public constructor always takes this path.
    this.typeService = typeService != null ? typeService : ServiceLocator
        .getTypeService(ServiceLocator.getAdministratorServiceContext());
  }

  public TypeService getTypeService() {
    return typeService;
  }

  public com.torneno.core.expr.portable.common.Session getSession() {
    return session;
  }

  @Override
  public Structure valueOf(Object o) {
    // Checks Structure, then Type, then Value, so put(String, Object) and putAll accept raw types
    // and values; anything else, including null, raises IllegalArgumentException naming the class.
    if (o instanceof Structure) {
      return (Structure) o;
    } else if (o instanceof Type) {
      return new StructureType((Type) o);
    } else if (o instanceof Value) {
      return new StructureValue((Value) o);
    } else {
      throw new IllegalArgumentException("Unexpected Structure class: " + (o != null ? o.getClass().getName() : "null"));
    }
  }

  public AppianScriptContext getAppianScriptContext() {
    return this.context;
  }

}
