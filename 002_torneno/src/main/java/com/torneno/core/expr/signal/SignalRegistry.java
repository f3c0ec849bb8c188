/*
 * Declares the registry that coordinates signals during evaluation. It schedules eval paths for
 * activation and deactivation, and keeps deferred signals and rule signals with constant bodies.
 * It runs change propagation and static analysis, and receives evaluation, error, creation and
 * send events. Listeners can be added and removed. It also exposes paired push and pop operations
 * for rule signals, bindings, unknown function signals and synthetic function ids. findBinding
 * looks up a signal by id.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.IdBindings;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

public interface SignalRegistry extends ReactionActivationPointListener {

  void scheduleForActivation(EvalPath evalPath);

  void scheduleForDeactivation(EvalPath evalPath);

  boolean isScheduledForActivation(EvalPath evalPath);

  boolean isScheduledForDeactivation(EvalPath evalPath);

  Tree findSaveInto(EvalPath evalPath);

  void registerDeferredSignal(Signal signal);

  void deregisterDeferredSignal(Signal signal);

  void registerRuleWithConstantBody(Signal signal);

  void onInitialEvaluationEnd();

  void runChangePropagation();

  void runStaticAnalysis();

  void onSignalEvaluation(EvalPath evalPath, Tree update, Value value);

  void onSignalError(EvalPath evalPath, Tree update);

  boolean isEvalPathInactive(EvalPath evalPath);

  void pushRuleBindingsSignals(Id[] paramIds, Object[] args);

  void pushRuleSignal(Signal rule, Object evaluationEnvironment);

  Signal popRuleSignal();

  Signal peekRuleSignal();

  Signal getGenerator();

  void pushBindings(IdBindings<Signal> argValues);

  void pushUnknownFunctionSignal(Signal signal, Object evaluationEnvironment);

  Signal popUnknownFunctionSignal();

  IdBindings<Signal> popBindings();

  Signal findBinding(Id id);

  void pushSyntheticFunctionEval(Id functionId);

  Id popSyntheticFunctionEval();

  boolean isInsideSyntheticFunctionEval();

  void onNewSignal(Signal signal);

  void onSend(Signal signal);

  boolean addSignalListener(SignalListener listener);

  boolean removeSignalListener(SignalListener listener);

  void registerNewLoadBindingSignal(Signal signal);

  Object getSignalBindings();

  void onOutOfBandGlobalBindingUpdate(Id fqid, Value oldValue, Value value, Optional<Value[]> none,
      AppianScriptContext appianScriptContext);

  void logCompaction(Signal signal, Signal signal1);
}
