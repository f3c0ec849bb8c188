/*
 * Resolves and writes a variable, named by an Id, through the script context it was created with.
 * Reads go to getVariable, and dereference follows chains of stored context references, spending
 * one unit of a hop limit per link. Writes first look up the current attribute. Plain values are
 * saved through the top-level bindings, while writes to a stored context reference are handed to
 * that reference, and any new reference it returns is stored back. A write that finds no place to
 * land goes through one policy that, depending on a feature toggle, warns and keeps the old value
 * or throws.
 */
package com.torneno.core.expr;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.data.SetValueResult;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.WriteOnlyContextReference;
import com.torneno.core.expr.tree.With;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IdReferable implements Referable {
  private static final Logger LOG = LoggerFactory.getLogger(IdReferable.class);

  private static final String RIGHT_ARROW = " \u2192 ";

  private final Id id;

  private final AppianScriptContext appianScriptContext;

  public IdReferable(Id id, AppianScriptContext appianScriptContext) {
    // The context is required because every read and write resolves through it; the id itself may
    // be null, which toString prints as "null".
    if (appianScriptContext == null) {
      throw new NullPointerException("Null AppianScriptContext for getting value of ContextReference");
    }

    this.id = id;
    this.appianScriptContext = appianScriptContext;
  }

  @Override
  public AppianScriptContext getContext() {
    return appianScriptContext;
  }

  public boolean supportsOptimizedSelect() {
    return getContext().supportsOptimizedSelect(id);
  }

  @Override
  public Value getValue() {
    return appianScriptContext.getVariable(id);
  }

  @Override
  public Value getValueNoNullCast() {
    // this instance will not deep-dereference the ContextReference. The resolution simply has to be done in the right context
    return getValue();
  }

  @Override
  public final Object dereference(int limit) {
    return dereference(limit, true);
  }

  @Override
  public final Object dereferenceNoNullCast(int limit) {
    return dereference(limit, false);
  }

  private Object dereference(int limit, boolean honorNullCasting) {
    // With the hop limit spent, this unresolved referable is returned instead of a value, so a
    // limit of zero never touches the context.
    if (limit <= 0) {
      return this;
    }

    Value result = appianScriptContext.getVariable(id);

    if (result.getValue() instanceof WriteOnlyContextReference) {
      //supply the reference without dereferencing it
      return result;
    }

    // A stored context reference is followed with one hop less, keeping the caller's choice of
    // null casting; for example limit 2 over a variable holding a reference calls that reference's
    // dereference(1).
    if (Type.CONTEXT_REFERENCE.equals(result.getType())) {
      ContextReference contextReference = (ContextReference) result.getValue();
      return honorNullCasting ? contextReference.dereference(limit - 1) : contextReference.dereferenceNoNullCast(limit - 1);
    }

    return result;
  }

  @Override
  public final Value dereference() {
    return (Value) dereference(100000);
  }

  @Override
  public final Value dereferenceNoNullCast() {
    return (Value) dereferenceNoNullCast(100000);
  }

  @Override
  public SetValueResult<IdReferable> setValue(final Value value, boolean currentSaveRequestNotNull, final LocalSideEffectListener localSideEffectListener,
      SaveRequest currentSaveRequest) {
    // The full write path passes no indices and treats the incoming value as able to break the
    // current value's type contract, so it is merged via update before storing.
    return setValue(value, Optional.empty(), true, currentSaveRequestNotNull, localSideEffectListener, currentSaveRequest);
  }

  @Override
  public SetValueResult<IdReferable> setValueNoExternalWrites(Value value, Optional<Value[]> indices, boolean currentSaveRequestNotNull,
      final LocalSideEffectListener localSideEffectListener, SaveRequest currentSaveRequest) {
    // Unlike setValue, this keeps the indices and stores the value as given, without update.
    return setValue(value, indices, false, currentSaveRequestNotNull, localSideEffectListener, currentSaveRequest);
  }

  // Saves the value into the top-level context, provided the id is bound there
  private Value saveValueToContext(Value value, Optional<Value[]> indices, boolean externalValueCouldBreakTypeContracts, Value currentValue) {
    AppianScriptContextTop appianTopParent = appianScriptContext.getAppianTopParent();
    AppianBindings bindings = appianTopParent.getBindings();

    if (bindings.get(id) == null) {
      onWithBindingSaveAttempt(currentValue);
      // not bound at the top level; leave the value unchanged
      return currentValue;
    } else {
      if (externalValueCouldBreakTypeContracts) {
        // update merges the incoming value into the current one within the top-level context, and
        // the merged result is what gets stored and returned.
        Value newValue = currentValue.update(appianTopParent, value, null);
        appianTopParent.setAttribute(id, newValue, indices, null);
        return newValue;
      } else {
        appianTopParent.setAttribute(id, value, indices, null);
        return value;
      }
    }
  }

  // similar to #saveValueToContext but in this context we don't care about bindings
  private Value saveValueToCurrentContext(Value value, Optional<Value[]> indices, boolean externalValueCouldBreakTypeContracts, Value currentValue) {
    // Same merge-or-store choice as saveValueToContext, but replaceAttribute reporting false, when
    // the id cannot be replaced here, routes to the same fallback.
    if (externalValueCouldBreakTypeContracts) {
      Value newValue = currentValue.update(appianScriptContext, value, null);
      if (!appianScriptContext.replaceAttribute(id, newValue, indices)) {
        onWithBindingSaveAttempt(currentValue);
        return currentValue;
      }
      return newValue;
    } else {
      if (!appianScriptContext.replaceAttribute(id, value, indices)) {
        onWithBindingSaveAttempt(currentValue);
        return currentValue;
      }
      return value;
    }
  }

  private SetValueResult<IdReferable> setValue(final Value value, Optional<Value[]> indices, boolean externalValueCouldBreakTypeContracts,
      boolean currentSaveRequestNotNull, final LocalSideEffectListener localSideEffectListener, SaveRequest currentSaveRequest) {
    // A missing attribute or one still DEFERRED cannot be written, so either raises
    // InvalidVariableException before anything changes.
    Value currentValue = appianScriptContext.getAttributeOrNull(id);

    if (currentValue == null || Type.DEFERRED.equals(currentValue.getType())) {
      throw new InvalidVariableException(id);
    }

    if (!Type.CONTEXT_REFERENCE.equals(currentValue.getType())) {
      return new SetValueResult<>(saveValueToContext(value, indices, externalValueCouldBreakTypeContracts, currentValue), this);
    }

    // currentValue holds a ContextReference
    ContextReference contextReference = (ContextReference) currentValue.getValue();

    SetValueResult<ContextReference> result;
    // The write is forwarded to the stored reference with the same variant; indices reach it only
    // on the no-external-writes path.
    if (externalValueCouldBreakTypeContracts) {
      result = contextReference.setValue(value, currentSaveRequestNotNull, localSideEffectListener, currentSaveRequest);
    } else {
      result = contextReference.setValueNoExternalWrites(value, indices, currentSaveRequestNotNull, localSideEffectListener, currentSaveRequest);
    }

    ContextReference transformedRef = result.getTransformedReferable();

    // a changed reference has to be stored back into the current context
    if (contextReference == transformedRef) {
      return new SetValueResult<>(result.getTransformedNewValue(), this);
    } else {
      // The new reference object is wrapped as a CONTEXT_REFERENCE value and replaces the old one
      // in this referable's own context; either way the result names this referable, not the inner
      // reference.
      Value transformedContextRef = Type.CONTEXT_REFERENCE.valueOf(transformedRef);
      saveValueToCurrentContext(transformedContextRef, indices, externalValueCouldBreakTypeContracts, currentValue);
      return new SetValueResult<>(result.getTransformedNewValue(), this);
    }
  }

  /**
   * With strict save validation on, saves into a local variable or with binding throw, null values
   * or empty save lists are tolerated, and anything else throws INVALID_SAVE_INTO.
   */
  private void onWithBindingSaveAttempt(Value currentValue) {
    boolean isStrictSailSaveValidationEnabled = appianScriptContext.getExpressionEnvironment().getEvaluatorFeatureTogglesProvider()
        .getFeatureToggles().isStrictSailSaveValidationEnabled();

    if (isStrictSailSaveValidationEnabled) {
      throwIfLocalBinding(currentValue);
      // with bindings only throw if they are not null/empty save
      if (currentValue.isNull() || isEmptyListOfSave(currentValue)) {
        // tolerate writes to null or empty save objects in newly defined bindings
        return;
      }
    } else if (currentValue.isNull() || currentValue.getType().isLValueType()) {
      // With strict validation off, a null or l-value current value only logs a warning and the
      // save is skipped; any other value falls through to the throw below.
      LOG.warn(String.format(
          "Save target (%s:%s) is not a variable that ultimately points to a process variable, node input, local variable (using load()), or some other context variable ",
          id, currentValue));

      return;
    }
    throw new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_INTO, new Object[] {String.valueOf(currentValue)});
  }

  /**
   * Throws if the save target is a local variable or a with binding.
   */
  private void throwIfLocalBinding(Value currentValue) {
    AppianScriptContext context = appianScriptContext.getContextOfAttributeOrNull(id);

    // only applies if the variable ID is bound in any context
    if (context == null) {
      return;
    }

    // tolerate attributes in outer contexts that resolve to null or to empty save objects
    if (context != appianScriptContext && (currentValue.isNull() || isEmptyListOfSave(currentValue))) {
      return;
    }

    // Only the owning context's name picks an error; owners with other names return silently and
    // leave the decision to the caller.
    if ("LocalVariables".equals(context.getName())) {
      throw new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_INTO_LOCAL_VAR, new Object[] {String.valueOf(id)});
    } else if (With.NAME_PROPER.equals(context.getName())) {
      throw new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_INTO_WITH_BINDING, new Object[] {String.valueOf(id), String.valueOf(currentValue)});
    }
  }

  /**
   * True only for a LIST_OF_SAVE value whose array is null, zero-length, or holds only entries
   * Type.SAVE.isNull reports as null; a two-element array with one non-null entry returns false at
   * that entry.
   */
  private static boolean isEmptyListOfSave(Value currentValue) {
    if (!Type.LIST_OF_SAVE.equals(currentValue.getType())) {
      return false;
    }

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
    StringBuilder sb = new StringBuilder();
    // The id is followed by the arrow and its value rendered for the context's session, looked up
    // with getAttribute rather than getVariable.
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
