/*
 * Lifts a Variable into signal evaluation. Evaluating it creates a VariableSignal through its
 * factory, and all reference queries are answered by the original Variable.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.IsVariable;
import com.torneno.core.expr.tree.Variable;

/**
 * Signal equivalent of {@link Variable}.
 */
public final class LiftedVariable extends LiftedTree implements IsVariable {

  public LiftedVariable(Variable variable, Id withBindingId, Id loadBindingId) {
    super(variable, new Tree[0], withBindingId, loadBindingId);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    Variable variable = (Variable)update;
    // The factory gets this node, the original Variable, the context and both binding ids. The
    // body argument is not used.
    Signal variableSignal = VariableSignal.newInstance(this, variable, context, withBindingId, loadBindingId);
    return Type.SIGNAL.valueOf(variableSignal);
  }

  @Override
  public boolean supportsReferences() {
    // References are always supported here and resolve through the wrapped Variable, using the
    // context given to each call.
    return true;
  }

  @Override
  public Referable getReferable(AppianScriptContext context) {
    return ((Variable)update).getReferable(context);
  }

  @Override
  public boolean isValidReferable(AppianScriptContext context) {
    return ((Variable)update).isValidReferable(context);
  }

}
