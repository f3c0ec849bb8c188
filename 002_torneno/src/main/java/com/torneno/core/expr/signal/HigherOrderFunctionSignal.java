package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.dynamic.EvalIsolatedUiAppianInternal;
import com.torneno.core.expr.fn.dynamic.EvalWithContextAppianInternal;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.test.StartExprDesigner;

import java.util.HashSet;
import java.util.Set;

/**
 * Signal for higher order functions. These functions delay the evaluation of their input expression to some other
 * time while using the existing lexical scope. Since Signals are static, these functions are treated specially: on
 * reevaluation the deferred tree is registered as a reaction container.
 */
final class HigherOrderFunctionSignal extends SyntheticFunctionSignal {
  /**
   * Function ids that should always propagate. Signals for these functions depend on the generator signal.
   */
  private static final AppianBindings ALWAYS_PROPAGATE = buildFns();
  
  HigherOrderFunctionSignal(SignalBuilder builder) {
    super(builder);
  }

  /**
   * The values are only markers; a lookup counts as a match when get returns non-null.
   */
  private static AppianBindings buildFns() {
    AppianBindings b = new AppianBindings(Domain.FN);
    b.put(EvalWithContextAppianInternal.FN_ID, Value.TRUE);
    b.put(EvalIsolatedUiAppianInternal.FN_ID, Value.TRUE);
    b.put(StartExprDesigner.FN_ID, Value.TRUE);
    return b;
  }

  static FunctionSignal newInstance(LiftedTree tree, Id withBindingId, Id loadBindingId, AppianScriptContext context) throws ScriptException {
    Tree update = tree.update;
    Set<Signal> implicitDeps = new HashSet<>();
    
    // functions that always propagate depend on the generator signal
    Id id = tree.getId(); 
    // Listed functions get the generator as an implicit dependency, so they receive propagations
    // through it.
    if (id != null && ALWAYS_PROPAGATE.get(id) != null) {
      implicitDeps.add(context.getGenerator());
    }
    
    // Other dependencies found in the update tree are added to the same set.
    addDependencies(context, update, implicitDeps, null);

    SignalBuilder builder = SignalBuilder.init(tree, update, context)
      .implicitArgs(implicitDeps)
      .withBindingId(withBindingId)
      .loadBindingId(loadBindingId);

    return new HigherOrderFunctionSignal(builder);
  }
  
  /**
   * Each reevaluation registers a freshly deferred tree for this eval path before the value is
   * computed by the parent class.
   */
  @Override
  protected Value reevaluate00(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Tree deferredTree = update.defer(evalPath, context, update.getCastType());
    context.getSignalRegistry().registerReactionContainer(evalPath, deferredTree);
    
    return super.reevaluate00(evalPath, context);
  }
}
