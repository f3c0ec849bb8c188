package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.services.CoreAccess;

import java.util.HashSet;
import java.util.Set;

/**
 * Resolves keys through CoreAccess against one fixed context value, so any Id can be answered.
 * Values put locally take precedence over fetched ones.
 */
class CoreAccessBindings extends AppianBindings {
  private final Value context;
  private final CoreAccess ca;

  public CoreAccessBindings(CoreAccess ca, Value context) {
    this.context = context;
    this.ca = ca;
  }

  @Override
  public Value getContext() {
    return this.context;
  }

  @Override
  public boolean containsKey(Id key) {
    // Every key is reported present, because any Id can be asked of CoreAccess; getBoundKey
    // therefore returns the key unchanged for these bindings.
    return true;
  }

  /**
   * Declares that this binding object performs lazy get operations (in other words, the {@link #get(Object)} process is
   * complex/expensive and should be avoided when possible).
   */
  @Override
  public boolean isLazyGet() {
    return true;
  }

  @Override
  protected Value getLocal(Object key, boolean crossedContextBoundary) {
    Id id = checkKey(key);
    // A locally bound entry shadows the CoreAccess fetch for the same Id.
    if (super.containsKey(id)) {
      return super.getLocal(key, crossedContextBoundary);
    } else {
      try {
        return ca.getData(context, id);
      } catch (Exception e) {
        // Any failure from the fetch surfaces as IllegalArgumentException carrying the original
        // message.
        throw new IllegalArgumentException(e.getMessage());
      }
    }
  }

  @Override
  public Value[] getAll(Object[] key) {
    int length = key.length;

    // All keys are checked before any lookup, so a null, empty or wrongly typed key fails before
    // anything is fetched.
    Id[] ids = new Id[length];
    for (int i = 0; i < length; i++) {
      ids[i] = checkKey(key[i]);
    }

    Value[] values = new Value[length];
    boolean[] found = new boolean[length];

    // Count the ids not held locally so fetchIds can be sized exactly.
    int missing = 0;
    for (int i = 0; i < length; i++) {
      Id id = ids[i];
      if (super.containsKey(id)) {
        values[i] = super.get(id);
        found[i] = true;
      } else {
        missing++;
      }
    }

    Id[] fetchIds = new Id[missing];

    // Second pass copies the missing ids into fetchIds in their original key order.
    missing = 0;
    for (int i = 0; i < length; i++) {
      if (!found[i]) {
        fetchIds[missing++] = ids[i];
      }
    }

    try {
      Value[] fetched = ca.getData(context, fetchIds, Integer.MIN_VALUE);
      missing = 0;
      for (int i = 0; i < length; i++) {
        if (!found[i]) {
          values[i] = fetched[missing++];
        }
      }
      return values;
    } catch (Exception e) {
      // Unlike get, the original exception is kept as the cause.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * Creates a new <code>AppianBindings</code> object containing bindings for the given <code>Id</code> variables.
   * <p>
   * 
   * @param variables - the objects whose implementations would be inserted into the new bindings.
   * @param coreAccess - used to fetch the variable values
   * @param context - the context the variables are resolved in
   */
  protected static AppianBindings createBindings(Set<Id> variables, CoreAccess coreAccess, Value context) {
    // Fresh bindings with no context; values are only what CoreAccess returns now.
    AppianBindings bindings = new AppianBindings();
    addBindings(bindings, variables, coreAccess, context);
    return bindings;
  }

  /**
   * Adds bindings for the given <code>Id</code> variables to the given bindings, skipping deferred values.
   * <p>
   * 
   * @param bindings - the bindings to populate
   * @param variables - the objects whose implementations would be inserted into the bindings.
   * @param coreAccess - used to fetch the variable values
   * @param context - the context the variables are resolved in
   */
  protected static void addBindings(AppianBindings bindings, Set<Id> variables, CoreAccess coreAccess,
      Value context) {
    // An empty set returns before CoreAccess is called.
    if (variables.isEmpty()) {
      return;
    }
    // values[i] is paired with ids[i], so the array order here must match the order getData
    // answers in.
    Id[] ids = variables.toArray(new Id[variables.size()]);
    Value[] values = coreAccess.getData(context, ids, null);
    int length = values.length;
    for (int i = 0; i < length; i++) {
      // DEFERRED results are not bound and stay absent from bindings.
      if (!Type.DEFERRED.equals(values[i].getType())) {
        bindings.put(ids[i], values[i]);
      }
    }
  }

  /**
   * Populates bindings for variables using already evaluated bindings.
   * <p>
   * 
   * @param bindings - the bindings to populate
   * @param variables
   * @param availableBindings - the bindings that are already evaluated and may contain the variables
   * @param fetchMissingVariables - true then fetch any variables not contained in availableBindings
   * @param defaultDomain - the default domain used when looking up variables in availableBindings
   * @param coreAccess - used to fetch variables missing from availableBindings
   * @param context - the context the missing variables are resolved in
   */
  protected static void addBindings(AppianBindings bindings, Set<Id> variables, AppianBindings availableBindings,
      boolean fetchMissingVariables, Domain defaultDomain, CoreAccess coreAccess, Value context) {
    Set<Id> missingVariables = new HashSet<Id>();

    for (Id id : variables) {
      // getBoundKey tries the id as given, then the same name with or without defaultDomain.
      Id boundKey = availableBindings.getBoundKey(id, defaultDomain);
      if (boundKey != null) {
        Value v = availableBindings.get(boundKey);
        // Stored under the requested id, not the matched key, so callers find it by the name they
        // asked for.
        bindings.put(id, v);
      } else {
        missingVariables.add(id);
      }
    }

    // When false, variables not found in availableBindings stay unbound.
    if (fetchMissingVariables) {
      addBindings(bindings, missingVariables, coreAccess, context);
    }
  }

}
