/*
 * A context reference whose two setValue overrides always throw an ExpressionRuntimeException
 * built from a configured error code and the reference's id. It wraps either a given Referable or
 * a private ValueReferable holding a fixed id and Value. That referable also rejects both writes,
 * and on read follows a value that is itself a context reference, spending one level per hop.
 */
package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.WriteOnlyContextReference;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

/**
 * A ContextReference that doesn't allow any writes, throwing a custom
 * ExpressionRuntimeException on any write operation.
 *
 */
public class ReadOnlyContextReference extends ContextReference {
  private ErrorCode errorCode;

  public ReadOnlyContextReference(Referable referable, AppianScriptContext asc, ErrorCode errorCode) {
    super(referable, asc, null, true);
    // Stored after the super call because both write overrides read it when they throw.
    this.errorCode = errorCode;
  }

  public ReadOnlyContextReference(Id id, Value value, AppianScriptContext asc, ErrorCode errorCode) {
    // The same error code goes to the referable and to this reference, so a write through either
    // raises the same error.
    this(new ValueReferable(id, value, asc, errorCode), asc, errorCode);
  }

  @Override
  public SetValueResult<ContextReference> setValue(Value value,
      boolean currentSaveRequestNotNull,
      LocalSideEffectListener localSideEffectListener,
      SaveRequest lastSaveRequest) {
    throw new ExpressionRuntimeException(errorCode, getId());
  }

  @Override
  public SetValueResult<ContextReference> setValueNoExternalWrites(Value value,
      Optional<Value[]> indices, boolean currentSaveRequestNotNull,
      LocalSideEffectListener localSideEffectListener,
      SaveRequest lastSaveRequest) {
    throw new ExpressionRuntimeException(errorCode, getId());
  }

  @Override
  public boolean equals(final Object obj) {
    // Delegates unchanged, so the private errorCode plays no part in equality or hashing.
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  private static final class ValueReferable implements Referable {
    /**
     * A right arrow with a line through it (unicode u219B) to indicate deref
     * but without an actual dereference (because this ctx ref is read-only)
     */
    private static final String RIGHT_ARROW = " \u219B ";

    private final Id id;
    private final Value value;
    private final AppianScriptContext asc;
    private final ErrorCode errorCode;

    private ValueReferable(Id id, Value value, AppianScriptContext asc, ErrorCode errorCode) {
      this.id = id;
      this.value = value;
      this.asc = asc;
      this.errorCode = errorCode;
    }

    @Override
    public final Object dereference(int numLevels) {
      return dereference(numLevels, true);
    }

    @Override
    public final Object dereferenceNoNullCast(int numLevels) {
      return dereference(numLevels, false);
    }

    @Override
    public final Value dereference() {
      // The large depth lets long reference chains resolve fully. The cast relies on the chain
      // ending first, because at depth zero this referable itself is returned.
      return (Value)dereference(100000);
    }

    @Override
    public final Value dereferenceNoNullCast() {
      return (Value)dereferenceNoNullCast(100000);
    }

    /**
     * With numLevels 1 and a stored CONTEXT_REFERENCE value, the target is dereferenced with 0
     * levels. A non-reference value is returned as is.
     */
    private Object dereference(final int numLevels, final boolean honorNullCasting) {
      if (numLevels <= 0) {
        return this;
      }
      final Value value = this.value;
      // Checked before the type test so that a write-only reference is handed back inside its
      // Value rather than dereferenced here.
      if (value.getValue() instanceof WriteOnlyContextReference) {
        // let the WriteOnlyContextReference handle its own deref
        return value;
      }
      if (Type.CONTEXT_REFERENCE.equals(value.getType())) {
        ContextReference targetCtxref = (ContextReference) value.getValue();
        // The flag only picks which target method is called; either way one level is consumed.
        return honorNullCasting
            ? targetCtxref.dereference(numLevels - 1)
            : targetCtxref.dereferenceNoNullCast(numLevels - 1);
      } else {
        return value;
      }
    }

    @Override
    public Value getValue() {
      return value;
    }

    @Override
    public Value getValueNoNullCast() {
      // Same as getValue: the stored Value is returned with no null casting of its own.
      return value;
    }

    @Override
    public SetValueResult setValue(Value value,
        boolean currentSaveRequestNotNull,
        LocalSideEffectListener localSideEffectListener,
        SaveRequest lastSaveRequest) {
      throw new ExpressionRuntimeException(errorCode, getId());
    }

    @Override
    public SetValueResult setValueNoExternalWrites(Value value,
        Optional<Value[]> indices, boolean currentSaveRequestNotNull,
        LocalSideEffectListener localSideEffectListener,
        SaveRequest lastSaveRequest) {
      throw new ExpressionRuntimeException(errorCode, getId());
    }

    @Override
    public Id getId() {
      return id;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      // Renders "id ↛ value", with the value formatted using the context's session. It renders
      // just the id when there is no context, and "null" when there is no id.
      if (id != null) {
        sb.append(id);
        if (asc != null) {
          sb.append(RIGHT_ARROW).append(value.toString(asc.getSession()));
        }
      } else {
        sb.append("null");
      }
      return sb.toString();
    }

    @Override
    public AppianScriptContext getContext() {
      return asc;
    }
  }
}
