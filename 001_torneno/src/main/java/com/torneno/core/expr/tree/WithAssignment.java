/*
 * Computes the value of one binding in a with-style scope: either a typed null or the evaluation
 * of its tree. It then notifies any assignment handler on the path and records the value's memory
 * weight with the tracker.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class WithAssignment extends AbstractLetAssignment {

  public WithAssignment(final EvalPath evalPath, final AppianScriptContext newLetContext, final ExpressionRuntimeException.SpanProvider spanProvider, final AppianScriptContext lastLetContext, final ContextReference managedStorageRef, final AppianScriptContext previousLetContext, final Id id, final Tree parseTree, final int bindingPosition, final boolean useNullInitializer, final PlaceholderFuture<Value> placeholderFuture,
      final MemoryWeightTracker memoryWeightTracker) {
    super(evalPath, newLetContext, spanProvider, lastLetContext, managedStorageRef, previousLetContext, id, parseTree, bindingPosition, useNullInitializer, placeholderFuture, memoryWeightTracker);
  }

  @Override
  protected final Value evalLet(EvalPath evalPath, AppianScriptContext newLetContext, MemoryWeightTracker memoryWeightTracker) throws ScriptException {
    Value storeValue;
    // A variable binding flagged for null initialization is stored as a null, and its tree is not
    // evaluated at all.
    if (useNullInitializer && parseTree instanceof IsVariable) {
      storeValue = Type.NULL.valueOf(null);
    } else {
      // Evaluates with both the context from before this binding and the new binding context.
      storeValue = parseTree.eval(evalPath, previousLetContext, newLetContext);
    }

    if (evalPath.hasLetAssignmentHandler()) {
      evalPath.getLetAssignmentHandler().onLoadOrWithVariableAssignment();
    }
    // The weight is attributed to the call site of this binding's tree, so the tracked total can
    // be traced back to it.
    memoryWeightTracker.add(storeValue.getMemoryWeight(), parseTree.createCallSiteInfo(newLetContext, evalPath));
    return storeValue;
  }
}
