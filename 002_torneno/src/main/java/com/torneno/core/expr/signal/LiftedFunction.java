/*
 * Base lifted function. eval turns the already-evaluated argument values into signals and builds a
 * SignalBuilder with the arguments, both binding ids and the eval path. It then hands the builder
 * to newFunctionSignal, which subclasses override and which by default makes a FunctionSignal.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.List;

public class LiftedFunction extends LiftedTree {

  public LiftedFunction(Tree update, Tree[] args, Id withBindingId, Id loadBindingId) {
    super(update, args, withBindingId, loadBindingId);
    // Unsupported updates fail at construction with UnsupportedSignalOperation, before any
    // evaluation.
    if (update instanceof Unsupported) {
      throw new UnsupportedSignalOperation(update);
    }
  }

  @Override
  public final Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body)
      throws ScriptException {
    List<Signal> args = asSignals(body);
    SignalBuilder builder = SignalBuilder.init(this, update, context)
      .args(args)
      .withBindingId(withBindingId)
      .loadBindingId(loadBindingId)
      .evalPath(evalPath);
    Signal signalFn = newFunctionSignal(evalPath, builder);
    return Type.SIGNAL.valueOf(signalFn);
  }

  protected Signal newFunctionSignal(EvalPath evalPath,
      SignalBuilder builder) throws ScriptException {
    return new FunctionSignal(builder);
  }
}
