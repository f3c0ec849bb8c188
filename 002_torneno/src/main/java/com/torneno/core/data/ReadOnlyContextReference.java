/*
 * A ContextReference that refuses writes: setValue always throws an ExpressionRuntimeException
 * carrying INVALID_SAVE_INTO_READONLY_LENS and this reference's text.
 */
package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public final class ReadOnlyContextReference extends ContextReference { 
  public ReadOnlyContextReference(ContextReference referable, AppianScriptContext appianScriptContext, Type castType, boolean lockedCastType) {
    super(referable,  appianScriptContext, castType, lockedCastType);
  }
  
  @Override
  public Value setValue(Value value) {
    throw new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_INTO_READONLY_LENS, new Object[] { String.valueOf(this) });
  }

  /**
   * Aliases derived from this reference are built as ReadOnlyContextReference too, so they also
   * refuse writes.
   */
  @Override
  protected ContextReference getAlias(Referable referable, AppianScriptContext appianScriptContext, Type castType, boolean lockedCastType) {
    return new ReadOnlyContextReference((ContextReference)referable,  appianScriptContext, castType, lockedCastType);
  }
}
