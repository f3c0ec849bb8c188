/*
 * An input signal for a global binding: its tree is a Variable named by the id's string form, and
 * reevaluation returns the memoized value without evaluating that tree.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Variable;

/**
 * Provides a signal that represents the memoized value of a global binding.
 */
public final class GlobalBindingSignal extends InputSignal {
  GlobalBindingSignal(Id id, Value value, AppianScriptContext context, SignalRegistry signalRegistry) {
    // The Variable's token text comes from String.valueOf(id), so the tree reads as the id itself.
    this (new Variable(new TokenText(String.valueOf(id)), id), value, context, signalRegistry);
  }
  
  private GlobalBindingSignal(Tree update, Value value, AppianScriptContext context, SignalRegistry signalRegistry) {
    super(update, value, context, signalRegistry);
  }
  
  @Override
  protected Value reevaluate0(EvalPath evalPath, AppianScriptContext context) {
    // The value comes only from the memo, and a null memo is rejected by the precondition check.
    return SignalPreconditions.checkNotNull(memoValue());
  }
}
