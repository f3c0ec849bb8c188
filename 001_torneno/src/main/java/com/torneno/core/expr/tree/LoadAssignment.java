/*
 * Evaluates and stores one load variable binding, returning a context reference to where the value
 * lives rather than the value itself. evalLet first tries to reuse an earlier value, either from
 * managed load storage indexed by storage key and variable key, or from an attribute keyed by the
 * coded eval path. It evaluates the initializer only when nothing reusable exists. New values go
 * to managed storage under a lock on the top context's sync object, or to the load assignment
 * target context as attributes.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.data.SetValueResult;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Logic to manage assigning variables of the {@code load(...)} function.
 */
public final class LoadAssignment extends AbstractLetAssignment {
  /**
   * Supplies the managed storage key and whether the storage was just initialized. The second
   * decides between reusing a stored value and evaluating again.
   */
  private final LoadStorageInfo loadStorageInfo;

  public LoadAssignment(EvalPath evalPath, AppianScriptContext newLetContext, ExpressionRuntimeException.SpanProvider spanProvider,
      AppianScriptContext letFunctionContext, LoadStorageInfo loadStorageInfo, ContextReference managedStorageRef, AppianScriptContext previousLetContext,
      Id id, Tree parseTree, int bindingPosition, boolean useNullInitializer, PlaceholderFuture<Value> placeholderFuture,
      MemoryWeightTracker memoryWeightTracker) {
    super(evalPath, newLetContext, spanProvider, letFunctionContext, managedStorageRef, previousLetContext, id, parseTree, bindingPosition, useNullInitializer, placeholderFuture, memoryWeightTracker);
    this.loadStorageInfo = loadStorageInfo;
  }

  /**
   * Builds a reference to storage[managedStorageKey][variable key] and works out the cast to
   * attach to it. A stored null string becomes NULL only when the FLOW flag for this parse id
   * exists in rootContext. Otherwise the cast is the runtime value's type, or no cast when the
   * runtime value is null.
   */
  private Value<Referable> getValueFromLoadStorage(AppianScriptContext rootContext, String parseIdString) {
    Referable base = managedStorageRef.getReferable();
    Value<?> bindingKey = getBindingKey(id);
    Select.SelectReferable indexed = Select.SelectReferable.composeReferable(base, new Value[]{loadStorageInfo.getManagedStorageKey(), bindingKey});

    Type cast;
    try {
      Value cachedValue = (Value) indexed.dereference(99999);
      Value runtimeValue = cachedValue.getRuntimeValue();

      // A stored null string is cast to NULL only if the flow flag marks the variable as explicitly nulled
      if (Type.STRING.nullValue().equals(runtimeValue)) {
        Value isNullCast = rootContext.getBindings().get(new Id(Domain.FLOW, parseIdString));
        if (isNullCast != null) {
          cast = Type.NULL;
        } else {
          cast = runtimeValue.getType();
        }

      } else {
        cast = runtimeValue == null ? null : runtimeValue.getType();
      }
    } catch (Exception e) {
      throw new IllegalStateException("Failed to dereference " + indexed + ". Is the load storage being manually manipulated?", e);
    }

    return Type.CONTEXT_REFERENCE.valueOf(new ContextReference(indexed, base.getContext(), cast, false));
  }

  @Override
  protected final Value evalLet(EvalPath evalPath, AppianScriptContext newLetContext, MemoryWeightTracker memoryWeightTracker)
      throws ScriptException {
    // The coded eval path identifies this binding's position. The same string with "*" appended
    // keys the flag that records the stored value as dynamic.
    String parseIdString = evalPath.toCodedString(newLetContext);
    Id parseIdAlias = new Id(Domain.PARSE, parseIdString);
    Id bindIdAlias = new Id(Domain.PARSE, parseIdString + "*");
    Value isDynamicValueValue = letFunctionContext.getAttributeOrNull(bindIdAlias);
    boolean isDynamicValue = isDynamicValueValue != null && isDynamicValueValue.booleanValue();
    final AppianScriptContext loadAssignmentTarget = letFunctionContext.getLoadAssignmentTarget();
    final boolean isLambdaLiteral = parseTree instanceof IsLambda;
    ContextReference loadBindingManagedStorageRef = null;

    // The handler is notified on every evaluation, including those that return a reused value
    // below.
    if (evalPath.hasLetAssignmentHandler()) {
      evalPath.getLetAssignmentHandler().onLoadOrWithVariableAssignment();
    }

    // With managed storage, reuse the stored value unless the storage is new or the value is dynamic;
    // without it, reuse a value already bound to the parse id.
    if (managedStorageRef != null && !isLambdaLiteral) {
      // When the storage is new or the value is dynamic, a reference to the storage slot is
      // prepared with no cast yet, and control falls through to evaluate the initializer.
      // Otherwise the stored value is returned without evaluation.
      if (loadStorageInfo.isNewlyInitialized() || isDynamicValue) {
        Referable base = managedStorageRef.getReferable();
        Value<?> bindingKey = getBindingKey(id);
        final Select.SelectReferable indexed = Select.SelectReferable.composeReferable(
            base, new Value[]{
                loadStorageInfo.getManagedStorageKey(),
                bindingKey
            });
        loadBindingManagedStorageRef = new ContextReference(indexed, base.getContext(), null, false);
      } else {
        return getValueFromLoadStorage(loadAssignmentTarget, parseIdString);
      }
    } else {
      // Lambda literals always take this branch, even when managed storage exists. A non-dynamic
      // attribute already set for the parse id is reused as is.
      if (!isDynamicValue && letFunctionContext.hasAttribute(parseIdAlias)) {
        ContextReference idRef = new ContextReference(new IdReferable(parseIdAlias, loadAssignmentTarget), loadAssignmentTarget);
        return Type.CONTEXT_REFERENCE.valueOf(idRef);
      }
    }

    Value storeValue;
    // With useNullInitializer the result is NULL and the initializer is never evaluated.
    if (useNullInitializer) {
      storeValue = Type.NULL.valueOf(null);
    } else if (parseTree instanceof IsVariable) {
      // If the IsVariable happens to be invalid we don't want it to throw, but instead consider it a null value
      try {
        storeValue = parseTree.evalAndAllowBind(evalPath, previousLetContext, newLetContext, id, parseTree.getBody())
            .dereference();
      } catch (InvalidVariableScriptException e) {
        storeValue = Type.NULL.valueOf(null);
      }
    } else {
      storeValue = parseTree.evalAndAllowBind(evalPath, previousLetContext, newLetContext, id, parseTree.getBody())
          .dereference();
    }

    // Lambda literals are returned directly and are never stored.
    if (isLambdaLiteral) {
      return storeValue;
    }

    // Non-dynamic values made only of lambdas are also returned without being stored.
    if (!storeValue.isDynamicValue() && storeValue.containsOnlyLambdas()) {
      return storeValue;
    } else if (storeValue.isDynamicValue()) {
      // Dynamic values are kept as attributes on the target even when managed storage exists. The
      // "*" flag set next makes later evaluations skip reuse and run the initializer again.
      loadAssignmentTarget.setAttribute(parseIdAlias, storeValue, parseTree.createCallSiteInfo(newLetContext, evalPath));

      loadAssignmentTarget.setAttribute(bindIdAlias, Value.TRUE);

      ContextReference idRef = new ContextReference(new IdReferable(parseIdAlias, loadAssignmentTarget), loadAssignmentTarget);
      return Type.CONTEXT_REFERENCE.valueOf(idRef);

    } else if (loadBindingManagedStorageRef == null) {
      loadAssignmentTarget.setAttribute(parseIdAlias, storeValue, parseTree.createCallSiteInfo(newLetContext, evalPath));

      ContextReference idRef = new ContextReference(new IdReferable(parseIdAlias, loadAssignmentTarget), loadAssignmentTarget);
      return Type.CONTEXT_REFERENCE.valueOf(idRef);

    } else {

      // Managed storage path: the cast is derived from the value so that getValueFromLoadStorage
      // can restore it when reading back.
      Type cast = storeValue.getType();
      if (Type.NULL.equals(cast)) {
        // flag this parse ID position as having been nulled
        loadAssignmentTarget.setAttribute(new Id(Domain.FLOW, parseIdString), Type.BOOLEAN
            .valueOf(Integer.valueOf(1)));

      } else if (Type.LIST_OF_NULL.equals(cast)) {
        // a list of nulls is stored without a cast
        cast = null;
      }
      // Writes into load storage are serialized on the top context's shared sync object. The wait
      // is measured from just before the lock is requested until it is acquired.
      AppianScriptContextTop appianTopParent = newLetContext.getAppianTopParent();
      Object loadStorageSyncObject = appianTopParent.getLoadStorageSyncState();
      long lockWaitStart = System.nanoTime();
      synchronized (loadStorageSyncObject) {
        appianTopParent.recordSyncStateWait(lockWaitStart, System.nanoTime());
        // The alias attaches the cast computed above: NULL, no cast for a list of nulls, or the
        // value's own type.
        ContextReference loadBindingManagedStorageRefWithProperCast = loadBindingManagedStorageRef.alias(cast, false);

        SetValueResult<ContextReference> setValueResult = loadBindingManagedStorageRefWithProperCast.setValue(
            storeValue,
            evalPath.getCurrentSaveRequestNotNull(),
            evalPath.getLocalSideEffectListener(),
            evalPath.getSaveRequest());
        return Type.CONTEXT_REFERENCE.valueOf(setValueResult.getTransformedReferable());
      }
    }
  }

  /**
   * Keys storage by the id's original key as a string. The read path and the write path both use
   * it, so they address the same slot.
   */
  private static Value<?> getBindingKey(Id id) {
    return Type.STRING.valueOf(id.getOriginalKey());
  }
}
