/*
 * Base for nodes that stand in for an original expression tree during signal evaluation. Each node
 * keeps the original in update and passes id, body text, tokens and discovery to it, so it looks
 * like the source expression. Evaluation first checks the node's id against a fixed table of
 * higher-order functions, and a match yields a HigherOrderFunctionSignal. Any other id goes to the
 * normal Tree evaluation, which subclasses shape through eval or eval0. Lifting or deferring an
 * already lifted node is rejected.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.convert.TraverseApply;
import com.torneno.core.expr.fn.convert.TraverseReduce;
import com.torneno.core.expr.fn.dynamic.CallAppianInternal;
import com.torneno.core.expr.fn.dynamic.EvalIsolatedUiAppianInternal;
import com.torneno.core.expr.fn.dynamic.EvalWithContextAppianInternal;
import com.torneno.core.expr.fn.dynamic.Indirect;
import com.torneno.core.expr.fn.dynamic.Map;
import com.torneno.core.expr.fn.looping.All;
import com.torneno.core.expr.fn.looping.Any;
import com.torneno.core.expr.fn.looping.Apply;
import com.torneno.core.expr.fn.looping.Filter;
import com.torneno.core.expr.fn.looping.Merge;
import com.torneno.core.expr.fn.looping.None;
import com.torneno.core.expr.fn.looping.Reduce;
import com.torneno.core.expr.fn.looping.Reject;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.test.StartExprDesigner;
import com.torneno.core.expr.server.fn.viewmodel.DesignViewViewModelCreatorAppianInternal;
import com.torneno.core.expr.server.fn.viewmodel.NavigatorViewModelCreatorAppianInternal;
import com.torneno.core.expr.server.fn.viewmodel.RecordGridDesignViewViewModelCreatorAppianInternal;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * Adapter for {@link Tree} in signal evaluation.
 *
 * NOTE: These LiftedTree elements should be transparent in signal evaluation graph.
 *
 * @see {@code update} field doc for more info.
 * @see {@link AbstractSignal#update} field doc for more info.
 */
public abstract class LiftedTree extends Tree {

  /**
   * A FN-domain binding map used as a set. Each listed function id is bound to Value.TRUE, so a
   * non-null get means the id is a higher-order function. The ImmutableSet drops any duplicate ids
   * before they are put.
   */
  private final static AppianBindings HIGHER_ORDER_FUNCTIONS_FN = buildFns();

  private static AppianBindings buildFns() {
    ImmutableSet<Id> fns = ImmutableSet.<Id> builder()
        .add(TraverseReduce.FN_ID)
        .add(TraverseApply.FN_ID)
        .add(new Id(Domain.FN, "uitraversereduce"))
        .add(new Id(Domain.FN, "uitraverseapply"))
        .add(Apply.FN_ID)
        .add(Reduce.FN_ID)
        .add(Reject.FN_ID)
        .add(Filter.FN_ID)
        .add(All.FN_ID)
        .add(Any.FN_ID)
        .add(None.FN_ID)
        .add(CallAppianInternal.FN_ID)
        .add(Merge.FN_ID)
        .add(Map.FN_ID)
        .add(DesignViewViewModelCreatorAppianInternal.FN_ID)
        .add(NavigatorViewModelCreatorAppianInternal.FN_ID)
        .add(RecordGridDesignViewViewModelCreatorAppianInternal.FN_ID)
        .add(StartExprDesigner.FN_ID)
        .add(EvalIsolatedUiAppianInternal.FN_ID)
        .add(EvalWithContextAppianInternal.FN_ID)
        .add(Indirect.FN_ID_EVAL)
        .add(Indirect.FN_ID_INDIRECT)
        .build();

    AppianBindings b = new AppianBindings(Domain.FN);
    fns.stream().forEach((id)-> {
      Value value = (Value)b.put(id, Value.TRUE);
    });
    return b;
  }

  /**
   * The original tree structure from which this LiftedTree is built.
   * We refer to this tree to optimize some common runtime queries
   * (id, bodyString, etc.) that we need when tracing signals through its life cycle
   */
  protected final Tree update;


  /**
   * The node reuses the original's source and copies its prepend and append source deques, so it
   * reports the same text as the tree it wraps. Its children are the already-lifted body.
   */
  public LiftedTree(Tree update, Tree[] body, Id withBindingId, Id loadBindingId) {
    super(null, null, update.getSource(), body);
    this.update = update;
    this.withBindingId = withBindingId;
    this.loadBindingId = loadBindingId;
    prependSource = update.getPrependSourceAsDeque();
    appendSource = update.getAppendSourceAsDeque();
  }

  @Override
  protected Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // A node whose id is in the higher-order table becomes a single HigherOrderFunctionSignal
    // built from this node and its binding ids, and its children are not evaluated here. A null id
    // skips the lookup, and every other case falls back to Tree's usual evaluation.
    Id id = getId();
    if(id != null &&
        HIGHER_ORDER_FUNCTIONS_FN.get(id) != null) {
      Signal signal = HigherOrderFunctionSignal.newInstance(this, withBindingId, loadBindingId, context);
      return Type.SIGNAL.valueOf(signal);
    }

    return super.eval0(evalPath, context);
  }

  /**
   * Casts the {@link Value} body into a {@link List} of {@link Signal}s.
   */
  final List<Signal> asSignals(Value[] body) {
    // Every element is checked before the list is built, so a bad input fails with its index. For
    // a three-value body whose second value is not a signal, this throws "Input 1 is not a
    // signal."
    for (int i=0; i<body.length; i++) {
      if (!body[i].getType().isSignalType()) {
        throw new IllegalArgumentException("Input " + i + " is not a signal. " + body[i]);
      }
    }

    ImmutableList.Builder<Signal> builder = ImmutableList.builder();
    for (Value<Signal> value : body) {
      builder.add(value.getValue());
    }
    return builder.build();
  }

  @Override
  public final StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Body string, tokens, discovery and id all go to the original tree, so the lifted node prints
    // and resolves exactly like the source expression.
    return update.appendBodyString(sb, includeComments);
  }

  @Override
  public final void appendBodyTokens(TokenList tl, Tree[] body) {
    update.appendBodyTokens(tl, body);
  }

  @Override
  public final void discover(DiscoveryBindings bindings) throws ScriptException {
    update.discover(bindings);
  }

  @Override
  public final Id getId() {
    return update.getId();
  }

  @Override
  public final LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    // A LiftedTree is already in signal form, so lifting it again or deferring it is always
    // rejected.
    throw new UnsupportedOperationException("This method should never be called on " + getClass().getSimpleName());
  }

  @Override
  protected final Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    throw new UnsupportedOperationException("This method should never be called on " + getClass().getSimpleName());
  }
}
