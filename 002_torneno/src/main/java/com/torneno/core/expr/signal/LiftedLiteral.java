/*
 * Lifts a Literal into signal evaluation. Evaluating it wraps the literal's value in a
 * LiteralSignal that also carries the original tree and the with and load binding ids.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.IsLiteral;
import com.torneno.core.expr.tree.Literal;

/**
 * Signal equivalent of {@link Literal}.
 */
public class LiftedLiteral extends LiftedTree implements IsLiteral {

  public LiftedLiteral(Literal literal, Id withBindingId, Id loadBindingId) {
    // A literal has no children, so the lifted body is empty.
    super(literal, new Tree[0], withBindingId, loadBindingId);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    Literal literal = (Literal)update;
    // The body values passed in are ignored, and the value is always read from the wrapped
    // Literal.
    Value value = getValue();

    SignalBuilder builder = SignalBuilder.init(this, literal, context)
      .value(value).withBindingId(withBindingId).loadBindingId(loadBindingId);
    Signal literalSignal = new LiteralSignal(builder);

    return Type.SIGNAL.valueOf(literalSignal);
  }

  @Override
  public final Value getValue() {
    // Reads through to the wrapped Literal on every call instead of keeping a field of its own.
    return ((Literal)update).getValue();
  }
}
