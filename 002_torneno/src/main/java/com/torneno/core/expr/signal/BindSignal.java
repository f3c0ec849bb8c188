/*
 * Signal for a function call whose value may be bound to a variable. Its tree records the target
 * variable when first evaluated through evalAndAllowBind. Later reevaluations then use the
 * bind-aware evaluation with this signal's binding context; before any target is known they fall
 * back to plain eval.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.IsFunctionCall;

final class BindSignal extends SpecialFunctionSignal {
  /**
   * Stays null until the signal's tree is evaluated with a bind target.
   */
  private Id targetVar;

  private final class BindSignalTree extends Signal.SignalTree implements IsFunctionCall {
    public BindSignalTree() {
      super(BindSignal.this);
    }

    public BindSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    /**
     * A deferred tree is still a BindSignalTree, so the target variable is captured whichever form
     * gets evaluated.
     */
    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      return new BindSignalTree(lexicalEvalPath, lexicalContext, this);
    }

    @Override
    public Value evalAndAllowBind(EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext,
        Id targetVar, Tree[] body)
        throws ScriptException {
      // Remember the target variable for later reevaluations.
      BindSignal.this.targetVar = targetVar;
      return super.evalAndAllowBind(evalPath, context, letBindingContext, targetVar, body);
    }
  }

  protected BindSignal(SignalBuilder builder) {
    super(builder);
  }

  @Override
  Value<Object> reevaluate00(EvalPath evalPath, AppianScriptContext context, SignalTree[] body) throws ScriptException {
    // With no target recorded yet, bindingContext is not needed and a plain evaluation is done.
    if (targetVar == null) {
      return update.eval(evalPath, context, body);
    }
    return update.evalAndAllowBind(evalPath, context, bindingContext, targetVar, body);
  }

  /**
   * Each call returns a new tree bound to this signal, so any of them can record the target.
   */
  @Override
  public SignalTree signalTree() {
    return new BindSignalTree();
  }
}
