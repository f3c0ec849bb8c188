/*
 * Signal for a let-style special function. The last argument signal is the body and the earlier
 * ones are the bindings. The load storage of the lexical context is captured at construction and
 * pushed around each evaluation. When the update tree is a Load, a load binding signal is
 * registered for each binding after evaluation. When an argument is compacted, it is replaced in
 * the argument list before the superclass is told.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.IsSpecialFunction;
import com.torneno.core.expr.tree.Load;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.google.common.collect.Lists;

import java.util.List;

final class LetSignal extends PassThroughSignal {

  private final List<Signal> args;
  private final ContextReference loadStorage;

  private final class LetSignalTree extends SignalTree implements IsSpecialFunction {

    public LetSignalTree() {
      super(LetSignal.this);
    }

    public LetSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
        SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      return new LetSignalTree(lexicalEvalPath, lexicalContext, this);
    }
  }

  public LetSignal(SignalBuilder builder, AppianScriptContext lexicalContext) {
    super(builder);
    // The arguments are copied into a mutable list because onDependencyCompacted calls set on it.
    // At least one argument is needed, since the body is taken from the last index. Example: for
    // [a, b, body], the body is index 2 and the non-body signals are [a, b].
    this.args = Lists.newArrayList(builder.getArgs());
    setBodySignal(args.get(args.size() - 1));
    setNonBodySignals(args.subList(0, args.size() - 1));
    this.loadStorage = lexicalContext.peekLoadStorage();
    Signal body = getBodySignal();
    body.addParent(this);
    // The let counts as constant exactly when its body does; the bindings' constancy is not
    // checked.
    if (body.isConstant()) {
      constant();
    }
  }

  @Override
  protected Value reevaluate00(EvalPath evalPath, AppianScriptContext context)
      throws ScriptException {

    // The Load Storage of the "Binding Expressions" and the "Body Expression" should be
    // different. Therefore we need to swap.
    if (loadStorage != null) {
      // The matching pop sits in finally, so the context's load storage stack is restored even
      // when eval throws.
      context.pushLoadStorage(loadStorage);
    }
    try {
      SignalTree[] signalTrees = treeSnapshot(args);
      Value value = update.eval(evalPath, context, signalTrees);
      // Load binding signals are registered only for Load updates, and only after the evaluation
      // has filled the tree snapshot.
      if (update instanceof Load) {
        registerLoadBindingSignals(evalPath, signalTrees);
      }
      return value;
    } finally {
      if (loadStorage != null) {
        context.popLoadStorage();
      }
    }
  }

  private void registerLoadBindingSignals(EvalPath evalPath, SignalTree[] signalTrees) {
    SignalTree bodySignalTree = signalTrees[signalTrees.length - 1];
    AppianScriptContext bodyContext = bodySignalTree.getSignal().context();
    int size = signalTrees.length;
    for (int i = 0; i < size - 1; i++) {
      SignalTree bindingSignalTree = signalTrees[i];
      AbstractSignal signal = (AbstractSignal) bindingSignalTree.getSignal().cast();
      // A binding that was not evaluated in this pass is initialised here with a null value. Its
      // eval path adds its load binding id and position; for example, the binding at index 1 gets
      // addLoadBindingKey(id, 1). It is placed in the parent of the context that owns that
      // attribute. Every binding is then registered, whether it was evaluated or not.
      if (!bindingSignalTree.evaluated()) {
        Id bindingId = signal.loadBindingId();
        AppianScriptContext letContext = bodyContext.getContextOfAttribute(bindingId);
        EvalPath bindingEvalPath = evalPath.addLoadBindingKey(bindingId, i);
        AppianScriptContext targetContext = letContext.getAppianScriptParent();
        signal.init(Type.NULL.nullValue(), bindingEvalPath, targetContext);
      }
      LoadBindingSignal loadBinding = signal.getLoadBinding();
      registry.registerNewLoadBindingSignal(loadBinding);
    }
  }

  @Override
  protected ExpressionRuntimeException convertException(Exception e) {
    if (e instanceof ExpressionRuntimeException) {
      return (ExpressionRuntimeException) e;
    }
    return new ExpressionRuntimeException(e);
  }

  @Override
  public SignalTree signalTree() {
    return new LetSignalTree();
  }

  @Override
  protected Signal newSignalBasedOnBoundSignal(SignalBuilder signalBuilder) {
    // Building a signal from this let as a bound signal is delegated to the body's cast form.
    AbstractSignal body = (AbstractSignal) getBodySignal().cast();
    return body.newSignalBasedOnBoundSignal(signalBuilder);
  }

  @Override
  public long sizeOf() {
    return MemoryMeasurer.measurement(super.sizeOf())
      .addObjectFields(args.size())
      .getSize();
  }

  @Override
  protected void onDependencyCompacted(Signal defunct, Signal replacement) {
    // checkState fails if defunct is not an argument; only its first occurrence is replaced.
    int index = args.indexOf(defunct);
    SignalPreconditions.checkState(index >= 0,
        "Original argument %s not found in %s",
        defunct,
        this);
    args.set(index, replacement);
    super.onDependencyCompacted(defunct, replacement);
  }

}
