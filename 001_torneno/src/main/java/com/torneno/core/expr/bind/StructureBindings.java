/*
 * Binds Id keys to Structure values, converting a Type or a Value into a Structure wrapper, and
 * chains lookups to an optional parent scope. Each instance builds its own script context from the
 * given session, with evaluation metrics turned off. getValueAtIndices always returns the unknown
 * structure. A miss passes to the parent, and the crossed-boundary flag is set once this scope is
 * a boundary.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureValue;

import java.util.Map;

/**
 * A simple set of bindings keyed with identifiers ({@link Id}) to structures ({@link Structure}), can be scoped and nested.
 */
public class StructureBindings extends IdBindings<Structure> {
  private final Session session;
  private final AppianScriptContext context;
  private final StructureBindings parent;

  public StructureBindings(Session session) {
    this(session, (Domain) null, (StructureBindings) null);
  }

  public StructureBindings(Session session, StructureBindings parent) {
    this(session, (Domain) null, parent);
  }

  public StructureBindings(Session session, Domain defaultDomain) {
    this(session, defaultDomain, (StructureBindings) null);
  }

  public StructureBindings(Session session, Domain defaultDomain, StructureBindings parent) {
    // No map is passed, so each instance gets its own fresh backing map.
    super((Map) null, defaultDomain);
    this.session = session;
    this.parent = parent;
    this.context = AppianScriptContextBuilder.init().noEvaluationMetrics().build();
    this.context.setName("StructureBindings");
    this.context.setSession(session);
  }

  public Session getSession() {
    return session;
  }

  @Override
  public Structure valueOf(Object o) {
    // A Structure is used as is and a Type or Value is wrapped; any other input, null included,
    // throws IllegalArgumentException.
    if (o instanceof Structure) {
      return (Structure) o;
    } else if (o instanceof Type) {
      return new StructureType((Type) o);
    } else if (o instanceof Value) {
      return new StructureValue((Value) o);
    }
    throw new IllegalArgumentException("Unexpected Structure class: " + (o != null ? o.getClass().getName() : "null"));
  }

  @Override
  public Structure getValueAtIndices(
      Object key, boolean crossedContextBoundary, Select.SelectIndex[] idx, Session session, boolean isInsideSysRule) {
    // The key, indices, session and flag are ignored; every call returns Structure.unknown().
    return Structure.unknown();
  }

  public StructureBindings getParent() {
    return this.parent;
  }

  @Override
  protected final Structure getFromParent(boolean crossedContextBoundary, Id id) {
    // Once any scope in the chain is a context boundary, the flag stays true for every ancestor
    // lookup after it.
    return this.parent == null ? null : this.parent.get(id, crossedContextBoundary || this.isContextBoundary());
  }

  public AppianScriptContext getAppianScriptContext() {
    return this.context;
  }
}
