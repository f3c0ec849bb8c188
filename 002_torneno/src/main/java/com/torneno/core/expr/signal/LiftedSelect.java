/*
 * Lifts a select expression. LiftedFunction drives the evaluation and calls the newFunctionSignal
 * hook below, which here turns the prepared builder into a SelectSignal.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;

public class LiftedSelect extends LiftedFunction {

  public LiftedSelect(Tree update, Tree[] args, Id withBindingId, Id loadBindingId) {
    super(update, args, withBindingId, loadBindingId);
  }

  @Override
  protected Signal newFunctionSignal(EvalPath evalPath, SignalBuilder builder) throws ScriptException {
    return new SelectSignal(builder);
  }
}
