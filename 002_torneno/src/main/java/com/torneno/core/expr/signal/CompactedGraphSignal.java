/*
 * Builds a synthetic replacement for a function signal that is being compacted. The replacement
 * keeps the original's source, binding ids, context, lexical bindings and parents. It is
 * initialized with the result already computed, so it can serve that value without reevaluating
 * first. The signals found in the update tree become its implicit arguments.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.logging.SignalLogger;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

final class CompactedGraphSignal extends SyntheticFunctionSignal {
  private static final SignalLogger LOG = SignalLogger.getLogger(CompactedGraphSignal.class);

  CompactedGraphSignal(SignalBuilder builder) {
    super(builder);
  }

  /**
   * Requires a FunctionSignal, otherwise Preconditions throws IllegalArgumentException. Returns
   * null when a variable cannot be resolved to a signal, so callers must handle a missing
   * replacement.
   */
  static FunctionSignal newInstance(Signal signal, Value evaluationResult) {
    Preconditions.checkArgument(signal instanceof FunctionSignal);
    try {
      FunctionSignal fn = signal.cast();
      LiftedTree source = fn.source();
      Id withBindingId = fn.withBindingId();
      Id loadBindingId = fn.loadBindingId();
      AppianScriptContext context = fn.context();

      SignalBuilder builder = newBuilder(source, withBindingId, loadBindingId, context, fn.lexicalBindings);
      // Taking over the original's parents lets later propagations reach the same dependents.
      builder.parents(fn.getParents());

      SyntheticFunctionSignal output = new CompactedGraphSignal(builder);
      // The evaluation result becomes the memo value, and the eval path and context come from the
      // replaced signal.
      output.init(evaluationResult, fn.evalPath(), fn.context());
      return output;
    } catch (InvalidVariableScriptException e) {
      LOG.error("Unable to resolve variable to a signal, cannot create synthetic replacement.", e);
      return null;
    }
  }

  private static SignalBuilder newBuilder(LiftedTree tree, Id withBindingId, Id loadBindingId,
      AppianScriptContext context, Object lexicalBindings) {
    Tree update = tree.update;
    Set<Signal> implicitDeps = new HashSet<>();
    try {
      // A ScriptException while collecting dependencies is rethrown unchecked as
      // ExpressionRuntimeException.
      addDependencies(context, update, implicitDeps, lexicalBindings);
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e);
    }
    return SignalBuilder.init(tree, update, context)
        .implicitArgs(implicitDeps)
        .withBindingId(withBindingId)
        .loadBindingId(loadBindingId);
  }
}
