/*
 * Implements function signals whose body is a client-supplied compiled tree rather than a resolved
 * function. Reevaluation pushes a synthetic function id onto the context, evaluates the body, then
 * pops the id. addDependencies finds every variable the body uses and resolves each one to its
 * bound signal, recursing into lambda definitions. The signals it collects become the body's
 * implicit dependencies.
 */
package com.torneno.core.expr.signal;

import clojure.lang.IPersistentVector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.Save;
import com.torneno.core.expr.tree.IsDeferredArgumentLiteral;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * A FunctionSignal that is not associated with a real function.  Instead, the client must
 * provide a pre-compiled scripted Tree as the body.
 */
abstract class SyntheticFunctionSignal extends FunctionSignal {

  SyntheticFunctionSignal(SignalBuilder builder){
    super(builder);
  }

  @Override
  protected final int calculateDeferredArgumentCount(List<Signal> args, Signal boundSignal){
    // Counts the top-level body elements that are deferred argument literals; for example, two
    // such literals plus an inherited count of 1 gives 3.
    int count = (int) Arrays.stream(update.getBody()).filter(t -> t instanceof IsDeferredArgumentLiteral).count();
    return count + super.calculateDeferredArgumentCount(args, boundSignal);
  }

  @Override
  protected final Value reevaluate0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Id id = id();
    // A signal without an id is still pushed, under a generic FN-domain id.
    context.pushSyntheticFunctionEval(id != null ? id : new Id(Domain.FN, "synthetic"));
    try {
      return reevaluate00(evalPath, context);
    } finally {
      // Running in finally keeps the push and pop balanced even when evaluation throws.
      context.popSyntheticFunctionEval();
    }
  }

  protected Value reevaluate00(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    return update.eval(evalPath, context);
  }
  
  /**
   * Adds to implicitDeps in place; a non-null lexicalBindings is cast to IPersistentVector and the
   * registry to SignalRegistryImpl.
   */
  static void addDependencies(AppianScriptContext context, Tree update, Set<Signal> implicitDeps, Object lexicalBindings) throws ScriptException {
    DiscoveryBindings discovery = new DiscoveryBindings(context, false, true);
    update.discover(discovery);
    SignalRegistry registry = context.getSignalRegistry();
    Set<Id> allVariables = discovery.getAllVariables();
    for(Id variable : allVariables){
      // The save value variable is skipped, adding no dependency and raising no error.
      if(variable.equals(Save.SAVE_VALUE)){
        continue;
      }
      
      // use the lexical binding vector when one is given
      Signal boundSignal = lexicalBindings == null ? registry.findBinding(variable) :
        ((SignalRegistryImpl) registry).findBinding(variable, (IPersistentVector) lexicalBindings);
        
      if (boundSignal == null) {
        // One unresolved variable aborts the whole collection with an exception.
        throw new InvalidVariableScriptException(variable);
      }
      
      if (boundSignal instanceof LambdaDefinitionSignal) {
        LambdaDefinitionSignal lambdaSignal = (LambdaDefinitionSignal) boundSignal;
        // Recursing with the lambda's own bindings also makes the lambda body's variables
        // dependencies, while the lambda signal itself is still added below.
        addDependencies(context, lambdaSignal.update, implicitDeps, lambdaSignal.lexicalBindings);
      }
      
      // synthetic FunctionSignals should depend upon all signals directly referenced by its body
      implicitDeps.add(boundSignal); 
    }
    // Impure function use makes the body depend on the registry's generator signal.
    if(discovery.usesImpureFunction()){
      implicitDeps.add(context.getSignalRegistry().getGenerator());
    }
  }
}
