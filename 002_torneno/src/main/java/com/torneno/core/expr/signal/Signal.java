/*
 * Declares a node in a reactive dependency graph. Each signal has an id, an update tree, a source
 * tree, the path and context it was evaluated under, and a memoised value that can be cleared.
 * Parents are attached with addParent, and change propagation enters through onChangePropagation.
 * The nested SignalTree is a Tree that stands in for a signal inside an expression. Evaluating it
 * marks it evaluated, optionally hands a binding context to the signal, and returns the signal's
 * memoised value. Printing, tokens and discovery go to the wrapped update tree.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public interface Signal {

  Id id();

  Value memoValue(EvalPath evalPath, AppianScriptContext context);

  Tree update();

  Tree source();

  EvalPath evalPath();

  AppianScriptContext context();

  void onChangePropagation(PropagationContext propagationContext);

  void addParent(Signal signal);

  boolean isConstant();

  void clearMemoValue();

  SignalTree signalTree();

  <T extends Signal> T cast();

  long sizeOf();

  class SignalTree extends Tree {
    /**
     * The constructor casts to AbstractSignal, so any Signal passed in must actually be one or
     * construction throws ClassCastException.
     */
    private final AbstractSignal signal;
    protected final Tree update;

    /**
     * Copied into deferred trees, so a copy made after evaluation also reports evaluated.
     */
    protected boolean evaluated;

    SignalTree(Signal signal) {
      this(null, null, signal, false);
    }

    SignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, SignalTree source) {
      this(lexicalEvalPath, lexicalContext, source.signal, source.evaluated);
    }

    private SignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, Signal s, boolean evaluated) {
      // Source, binding ids, prepend and append sources and cast type all come from the signal's
      // update, so this tree prints and types like the update it replaces.
      super(lexicalEvalPath, lexicalContext, s.update().getSource());
      this.signal = (AbstractSignal)s.cast();
      this.update = s.update();
      this.withBindingId = signal.withBindingId();
      this.loadBindingId = signal.loadBindingId();
      this.prependSource = update.getPrependSourceAsDeque();
      this.appendSource = update.getAppendSourceAsDeque();
      this.evaluated = evaluated;
      setCastType(update.getCastType());
    }

    @Override
    public void setCastType(Type outputType) {
      // the cast type is also set on the wrapped update tree
      update.setCastType(outputType);
      super.setCastType(outputType);
    }

    @Override
    public Value evalWrapped(EvalPath evalPath, AppianScriptContext context, AppianScriptContext withBindingContext)
        throws ScriptException {
      evaluated = true;

      // A null binding context leaves the signal's existing binding context untouched.
      if (withBindingContext != null) {
        signal.setBindingContext(withBindingContext);
      }

      return signal.memoValue(evalPath, context);
    }

    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
      return eval(evalPath, context, (AppianScriptContext) null);
    }

    @Override
    public Value evalAndAllowBind(
        EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext, Id targetVar, Tree[] body)
            throws ScriptException {
      return eval(evalPath, context, letBindingContext);
    }

    @Override
    public Id getId() {
      return signal.id();
    }

    @Override
    public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
      return update.appendBodyString(sb, includeComments);
    }

    @Override
    public void appendBodyTokens(TokenList tl, Tree[] body) {
      update.appendBodyTokens(tl, body);
    }

    public Signal getSignal() {
      return signal;
    }

    public boolean evaluated() {
      return evaluated;
    }

    @Override
    public void discover(DiscoveryBindings bindings) throws ScriptException {
      update.discover(bindings);
    }

    @Override
    public final LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
      // Lifting is rejected for every signal tree, and final stops subclasses from allowing it.
      throw new UnsupportedOperationException("This method should never be called on " + getClass().getSimpleName());
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      return new SignalTree(lexicalEvalPath, lexicalContext, signal, evaluated);
    }

    public void setLexicalContext(AppianScriptContext context) {
      signal.setContextIfNull(context);
    }
  }
}
