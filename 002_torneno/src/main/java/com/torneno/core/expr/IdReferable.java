/*
 * Implements Referable over a variable id that is looked up in a script context. Reads use
 * getVariable and can follow chained context references up to a given count. A write is forwarded
 * when the variable holds a context reference; otherwise it is stored in the top-level context,
 * but only if that context binds the id. Saves to ids the top level does not bind go to
 * onWithBindingSaveAttempt, which, depending on a feature toggle, logs and ignores them or throws.
 * The context may be null at construction, but every read, dereference or write then throws
 * NullPointerException.
 */
package com.torneno.core.expr;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.WriteOnlyContextReference;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

import org.apache.log4j.Logger;

public final class IdReferable implements Referable {
  private static final Logger LOG = Logger.getLogger(IdReferable.class);
  private static final String RIGHT_ARROW = " \u2192 ";

  private final Id id;
  private final AppianScriptContext appianScriptContext;

  /**
   * @param appianScriptContext can be null
   */
  public IdReferable(Id id, AppianScriptContext appianScriptContext) {
    this.id = id;
    this.appianScriptContext = appianScriptContext;
  }

  @Override
  public AppianScriptContext getContext() {
    return appianScriptContext;
  }

  @Override
  public Value getValue() {
    if (appianScriptContext == null) {
      throw new NullPointerException("Null AppianScriptContext for getting value of ContextReference");
    }
    return appianScriptContext.getVariable(id);
  }

  @Override
  public Value getValueNoNullCast() {
    // IdReferable doesn't have the concept of null casting, so there is no difference between getValue and getValueNoNullCast
    return getValue();
  }

  @Override
  public final Object dereference(int n) {
    return dereference(n, true);
  }

  @Override
  public final Object dereferenceNoNullCast(int n) {
    return dereference(n, false);
  }

  private final Object dereference(int n, boolean honorNullCasting) {
    if (appianScriptContext == null) {
      throw new NullPointerException("Null AppianScriptContext for getting value of ContextReference");
    }
    // n is how many reference layers may still be followed. With n=1, a variable holding a context
    // reference is dereferenced with 0, which returns that reference itself unresolved.
    if (n <= 0) {
      return this;
    }
    Value result = appianScriptContext.getVariable(id);
    // A write-only reference is returned as the raw variable Value, without following it further.
    if (result.getValue() instanceof WriteOnlyContextReference) {
      return result;
    }
    if (Type.CONTEXT_REFERENCE.equals(result.getType())) {
      ContextReference contextReference = (ContextReference) result.getValue();
      // The honorNullCasting flag picks the matching method on the nested reference, so the mode
      // holds along the whole chain.
      return honorNullCasting ? contextReference.dereference(n - 1) : contextReference.dereferenceNoNullCast(n - 1);
    }
    return result;
  }

  @Override
  public final Value dereference() {
    return (Value) dereference(Value.MAX_DEREFERENCE_COUNT);
  }

  @Override
  public final Value dereferenceNoNullCast() {
    return (Value) dereferenceNoNullCast(Value.MAX_DEREFERENCE_COUNT);
  }

  @Override
  public Value setValue(Value value) {
    // The public setValue allows external writes and passes no indices.
    return setValue(value, Optional.empty(), true);
  }

  @Override
  public Value setValueNoExternalWrites(Value value, Optional<Value[]> indices) {
    return setValue(value, indices, false);
  }

  private Value setValue(Value value, Optional<Value[]> indices, boolean allowExternalWrites) {
    if (appianScriptContext == null) {
      throw new NullPointerException("Null AppianScriptContext for setting value of ContextReference");
    }

    Value currentValue = appianScriptContext.getVariable(id);

    // pass saves down into any context references
    if (Type.CONTEXT_REFERENCE.equals(currentValue.getType())) {
      ContextReference contextReference = (ContextReference) currentValue.getValue();
      if (allowExternalWrites) {
        return contextReference.setValue(value);
      } else {
        return contextReference.setValueNoExternalWrites(value, indices);
      }
    }

    AppianScriptContextTop topLevelContext = appianScriptContext.getAppianTopParent();
    // Only bindings of the top-level context count, so a variable bound only in a nested context
    // cannot be saved here. When the handler does not throw, the current value is returned
    // unchanged.
    if (topLevelContext.getBindings().get(id) == null) {
      onWithBindingSaveAttempt(id, currentValue, appianScriptContext);
      return currentValue;
    }

    // With external writes allowed, the stored value comes from the current value's update against
    // the top context; otherwise the given value is stored as it is.
    Value newValue = allowExternalWrites ? currentValue.update(topLevelContext, value, null) : value;
    topLevelContext.setAttribute(id, newValue, indices);
    return newValue;
  }

  public static void onWithBindingSaveAttempt(Id id, Value currentValue, AppianScriptContext appianScriptContext) {
    // The toggle is read again on every call, so both modes can occur in one run.
    FeatureToggleConfiguration featureToggle = (FeatureToggleConfiguration) ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    if (featureToggle.isStrictSailSaveValidationEnabled()) {
      // Strict mode: don't allow saving into a variable that is not bound at the top level.
      if (isLocalBinding(id, appianScriptContext)) {
        // Special case for when id is a local variable to provide a better error message.
        throw new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_INTO_WITH_BINDING,
            new Object[] {String.valueOf(id), String.valueOf(currentValue)});
      } else if (currentValue.isNull() || isEmptyListOfSave(currentValue)) {
        // Null values and lists of saves that are empty or contain only null saves are accepted; the write is a no-op.
        return;
      }
    } else {
      // Default mode: allow null or lvalue-typed targets, logging a warning.
      if (currentValue.isNull() || currentValue.getType().isLValueType()) {
        LOG.warn(String.format(
            "Save target (%s:%s) is not a variable that ultimately points to a process variable, node input, local variable (using load()), "
                + "or some other context variable ",
            id, currentValue));
        return;
      }
    }
    // Reached in strict mode for a target that is neither local, null nor an empty save list, and
    // in default mode for a target that is neither null nor an lvalue type.
    throw new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_INTO, new Object[] {String.valueOf(currentValue)});
  }

  private static boolean isLocalBinding(Id id, AppianScriptContext context) {
    // Only contexts whose default domain is LOCAL qualify. The id is qualified with that domain
    // before lookup, so a bare name matches its local binding.
    if (!Domain.LOCAL.equals(context.getDefaultDomain())) {
      return false;
    }
    Id effectiveId = context.applyDefaultDomain(id);
    return context.getBindings().get(effectiveId) != null;
  }

  private static boolean isEmptyListOfSave(Value currentValue) {
    if (!Type.LIST_OF_SAVE.equals(currentValue.getType())) {
      return false;
    }
    // A save list holds String entries. It counts as empty when the array is null, has no
    // elements, or every entry is a null save.
    String[] saves = (String[]) currentValue.getValue();
    if (saves == null || saves.length == 0) {
      return true;
    }
    for (String save : saves) {
      if (!Type.SAVE.isNull(save)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Id getId() {
    return id;
  }

  @Override
  public String toString() {
    // Renders "id → value", with the value formatted using the context's session. Without a
    // context it renders only the id, and without an id it renders "null".
    StringBuilder sb = new StringBuilder();
    if (id != null) {
      sb.append(id);
      if (appianScriptContext != null) {
        Value r = appianScriptContext.getAttribute(id);
        sb.append(RIGHT_ARROW).append(r.toString(appianScriptContext.getSession()));
      }
    } else {
      sb.append("null");
    }
    return sb.toString();
  }
}
