/*
 * Lifted constant tree with no child trees. Each eval evaluates the wrapped Constant and wraps the
 * value in a new LiteralSignal that carries both binding ids, returned as a SIGNAL value.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Constant;

public class LiftedConstant extends LiftedTree {

  public LiftedConstant(Constant constant, Id withBindingId, Id loadBindingId) {
    super(constant, new Tree[0], withBindingId, loadBindingId);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body)
      throws ScriptException {
    Constant constant = (Constant) update;
    // eval0 computes the constant's value now, so the literal signal starts with a fixed value;
    // the body array is ignored.
    SignalBuilder builder = SignalBuilder.init(this, constant, context)
      .value(constant.eval0(evalPath, context))
      .withBindingId(withBindingId)
      .loadBindingId(loadBindingId);
    Signal literalSignal = new LiteralSignal(builder);
    return Type.SIGNAL.valueOf(literalSignal);
  }
}
