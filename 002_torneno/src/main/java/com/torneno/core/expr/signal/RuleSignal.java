/*
 * Signal for a rule call whose arguments serve as the non-body signals of PassThroughSignal.
 * Construction captures the context's signal bindings, registers the signal as deferred, and
 * counts deferred arguments against the bound signal; a positive count means the call yields a
 * projection. Evaluation pushes this signal and its bindings onto the registry, then evaluates the
 * update tree, lifted first if it is a FreeformRule, over a snapshot of the argument trees. The
 * registry is popped in a finally block. When the bound signal is a LambdaDefinitionSignal, the
 * lambda's id replaces the effective id and exceptions are passed through rather than converted.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.IsFreeformRule;
import com.torneno.core.expr.tree.SupportsProjection;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

final class RuleSignal extends PassThroughSignal implements SupportsProjection {

  private final class RuleSignalTree extends SignalTree implements IsFreeformRule {

    public RuleSignalTree() {
      super(RuleSignal.this);
    }

    public RuleSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      return new RuleSignalTree(lexicalEvalPath, lexicalContext, this);
    }

  }

  private final int deferredArgumentCount;
  private final boolean boundSignalIsLambda;
  private final transient Id lambdaId;
  private final Object bindings;

  /** Arguments of the rule, also handed to the superclass as its non-body signals */
  private final List<Signal> args;

  public RuleSignal(SignalBuilder builder) {
    super(builder);
    this.bindings = builder.getContext().getSignalBindings();
    // args is a private copy, and setNonBodySignals copies it again, so the two lists are separate
    // objects kept in step by onDependencyCompacted.
    this.args = Lists.newArrayList(builder.getArgs());
    super.setNonBodySignals(args);
    this.registry.registerDeferredSignal(this);

    Signal boundSignal = builder.getBoundSignal();
    deferredArgumentCount = DeferredArgumentUtil.calculateDeferredArgumentCount(args, boundSignal);
    boundSignalIsLambda = boundSignal instanceof LambdaDefinitionSignal;
    if (boundSignalIsLambda) {
      lambdaId = ((AbstractSignal) boundSignal.cast()).getEffectiveId();
    } else {
      lambdaId = null;
    }
  }

  @Override
  protected final Value reevaluate00(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    registry.pushRuleSignal(this, bindings);
    try {
      return reevaluate000(evalPath, context);
    } finally {
      // Popping in finally keeps the registry's rule stack balanced even when evaluation throws.
      registry.popRuleSignal();
    }
  }

  private Value reevaluate000(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Tree body[] = AbstractSignal.treeSnapshot(args);

    Tree effectiveUpdate;
    if (update instanceof FreeformRule) {
      effectiveUpdate = ((FreeformRule) update).liftRule();
    } else {
      effectiveUpdate = update;
    }
    return effectiveUpdate.eval(evalPath, context, body);
  }

  @Override
  public SignalTree signalTree() {
    return new RuleSignalTree();
  }

  @Override
  public int getDeferredArgumentCount() {
    return deferredArgumentCount;
  }

  @VisibleForTesting
  protected final boolean yieldsProjection() {
    return deferredArgumentCount > 0;
  }

  @Override
  protected Signal newSignalBasedOnBoundSignal(SignalBuilder builder) {
    // A rule that yields a projection is bound again as a new RuleSignal with this signal as its
    // bound signal; otherwise the call is handled as an unknown function.
    if (yieldsProjection()) {
      return new RuleSignal(builder.boundSignal(this));
    } else {
      return UnknownFunctionSignal.create(builder);
    }
  }

  @Override
  protected ExpressionRuntimeException convertException(Exception cause) {
    if (boundSignalIsLambda) {
      // Lambda-bound rules rethrow an ExpressionRuntimeException unchanged and wrap any other
      // exception, bypassing the superclass conversion.
      if (cause instanceof ExpressionRuntimeException) {
        return (ExpressionRuntimeException) cause;
      }
      return new ExpressionRuntimeException(cause);
    } else {
      return super.convertException(cause);
    }
  }

  @Override
  public long sizeOf() {
    // Adds one boolean, one int, one object field per argument and one further object field on top
    // of the superclass size.
    return MemoryMeasurer.measurement(super.sizeOf())
                         .addBooleanFields(1)
                         .addIntegerFields(1)
                         .addObjectFields(args.size())
                         .addObjectFields(1)
                         .getSize();
  }

  @Override
  protected void onDependencyCompacted(Signal defunct, Signal replacement) {
    // Updates the local args first, then lets the superclass update its own copy or its body slot.
    // The superclass check fails if the defunct signal is in neither its list nor its body.
    int index = args.indexOf(defunct);
    if (index >= 0) {
      args.set(index, replacement);
    }
    super.onDependencyCompacted(defunct, replacement);
  }

  @Override
  protected Id getEffectiveId() {
    if (boundSignalIsLambda) {
      return lambdaId;
    } else {
      return super.getEffectiveId();
    }
  }

  final void discoverEffectiveDependencies() {
    // For each argument, runs effective-dependency discovery once per input signal that the
    // argument reports. Arguments that report null are skipped.
    for (Signal arg : args) {
      AbstractSignal castArg = (AbstractSignal) arg.cast();
      Set<InputSignal> argsEffectiveDependencies = castArg.effectiveDependencies();
      if (argsEffectiveDependencies != null) {
        for (InputSignal inputSignal : argsEffectiveDependencies) {
          CompactionStrategies.doEffectiveDependencyDiscovery(castArg, inputSignal);
        }
      }
    }
  }

}
