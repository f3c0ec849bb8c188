package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.SaveRequestListener;
import com.torneno.core.expr.tree.SaveTree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import javax.script.ScriptException;

import org.apache.commons.lang.ArrayUtils;

/**
 * Context reference that applies a chain of save expressions to the assigned
 * value before storing it. The save expressions are applied only once.
 */
public final class LiveSave extends ContextReference {

  /**
   * The save trees are applied from last to first before the value is stored.
   */
  SaveTree[] from;

  public LiveSave(ContextReference to,
                  SaveTree... from) {
    super(to.getReferable(), to.getAppianScriptContext(), to.getCastType(), false);

    if (to instanceof LiveSave) {
      // The wrapped trees come first and the new ones after, so the newest are applied first: [a]
      // plus [b] gives [a, b], applied b then a.
      this.from = (SaveTree[]) ArrayUtils.addAll(((LiveSave) to).from, from);
    } else {
      this.from = from;
    }
  }

  @Override
  public final void setValue(EvalPath evalPath,
                             Value assignValue,
                             AppianScriptContext context) {
    Value evaluated;
    final SaveRequest saveRequest = context.getSaveRequest();
    final SaveRequestListener saveRequestListener = context.getSaveRequestListener();
    boolean usingLiftedParse = context.usingLiftedParse();
    try {
      // Be extremely carefully to unset save requests during the processing of the expression
      context.setSaveRequest(null, null);
      context.setUsingLiftedParse(false); // blocks further delayed parsing
      SaveTree[] body = this.from;
      // Work from last to first.
      for (int i = body.length - 1; i >= 0; i--) {
        evaluated = eval(evalPath, body[i], assignValue);
        // A null result keeps the previous value for the next tree.
        if (evaluated != null) {
          assignValue = evaluated;
        }
      }
    } finally {
      context.setUsingLiftedParse(usingLiftedParse);
      context.setSaveRequest(saveRequest, saveRequestListener);
    }
    // The save expressions have been applied; drop them.
    this.from = new SaveTree[0];
      try {
        // The store runs with a save request updated to the final value; the original request is
        // restored afterwards.
        context.setSaveRequest(saveRequest.onNewAssignValue(assignValue), saveRequestListener);
        super.setValue(evalPath, assignValue, context);
      } finally {
        context.setSaveRequest(saveRequest, saveRequestListener);
      }
  }

  private Value eval(EvalPath evalPath,
                     SaveTree tree,
                     Value assignValue) {
    try {
      return tree.evalWithSaveValue(evalPath, assignValue);
    } catch (ScriptException e) {
      // The checked script failure is rethrown unchecked, because setValue declares no checked
      // exceptions.
      throw new ExpressionRuntimeException(e);
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    for (SaveTree v : this.from) {
      sb.append(" << ").append(v);
    }
    return sb.toString();
  }
}
