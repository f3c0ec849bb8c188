/*
 * Lifts a let expression into signal evaluation. Each child is evaluated in order inside a fresh
 * local binding frame, and each binding's signal is registered under its binding id so that later
 * children can resolve it. All of the child signals, bindings and output together, are then
 * wrapped in one LetSignal.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.IdBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Adapter {@link Let} in signal evaluation.
 */
public final class LiftedLet extends LiftedFunction {

  public LiftedLet(Tree update, Tree[] body, Id withBindingId, Id loadBindingId) {
    super(update, body, withBindingId, loadBindingId);
  }

  @Override
  protected Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // A new LOCAL frame is pushed so that bindings made here are seen only by later children of
    // this let; the finally block pops it even when a child throws.
    IdBindings localBindingSignals = new IdBindings<Signal>(Domain.LOCAL);
    context.pushBindings(localBindingSignals);
    try {
      // body -> [ binding1, ..., bindingN, outputSignal ]
      Tree[] body = getBody();
      ImmutableList.Builder<Signal> builder = ImmutableList.builder();
      for (int i=0; i<body.length; i++) {
        Value evaluatedBody = evalChild(evalPath, context, body[i], i);
        Signal signal = (Signal) evaluatedBody.getValue();
        // Every child but the last is a binding. Registering it before the next iteration is what
        // lets later bindings and the output see it, so body order matters.
        if (i < body.length-1) {
          // Not output signal. (i.e. body[i] is a binding)
          addSignalToBindings(localBindingSignals, signal);
        }
        // Bindings go into args as well as the output, so for a body of length 3 the LetSignal
        // gets three signals: bindings at indices 0 and 1 and the output at index 2.
        builder.add(signal);
      }

      List<Signal> args = builder.build();

      SignalBuilder signalBuilder = SignalBuilder.init(this, update, context).args(args)
        .withBindingId(withBindingId).loadBindingId(loadBindingId);
      Signal letSignal = new LetSignal(signalBuilder, context);
      return Type.SIGNAL.valueOf(letSignal);
    }
    finally {
      context.popBindings();
    }
  }

  protected void addSignalToBindings(IdBindings localBindingSignals, Signal signal) {
    AbstractSignal s = (AbstractSignal)signal.cast();

    Id letBindingId = s.letBindingId();
    SignalPreconditions.checkNotNull(letBindingId, "No binding id for %s", s);
    Id localBindingId;
    // A signal with no let binding id fails the check above. A CT id keeps its domain, and an id
    // in any other domain is rekeyed to LOCAL to match the frame pushed in eval0.
    if (letBindingId.getDomain().equals(Domain.CT)) {
      // CT bindings keep the CT domain instead of being added as locals
      localBindingId = new Id(letBindingId, Domain.CT);
    }
    else {
      localBindingId = new Id(letBindingId, Domain.LOCAL);
    }
    localBindingSignals.put(localBindingId, s);
  }
}
