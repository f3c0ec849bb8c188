package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.signal.logging.SignalLogger;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.IsFunctionCall;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Signal for a call whose target is only known through a bound signal. The work is done by a
 * delegate created lazily in memoValue. This signal stands between the arguments and the
 * delegate's argument parents, and it replays argument propagations to them.
 */
final class UnknownFunctionSignal extends AbstractSignal {
  private static final SignalLogger LOG = SignalLogger.getLogger(UnknownFunctionSignal.class);

  protected final List<Signal> args;

  /**
   * The list of signals that need to propagate for this signal to evaluate
   */
  private final Set<Signal> currentArgs;

  /**
   * The number of signals that need to propagate for this signal to evaluate
   */
  private final int expectedPropagationCount;

  /**
   * The number of expected deferred children this signal expects.
   */
  private final int deferredArgumentCount;

  /**
   * Indicator to let us know if our result changed
   */
  private boolean changed;

  /**
   * Stores the Signal that resolved to a function or rule.
   */
  private final Signal boundSignal;

  /**
   * Keeps track of the bindings used to resolve boundSignal.
   */
  private final Object bindings;
  
  /**
   * The value delegate that does the actual computation for us
   */
  private AbstractSignal delegate;

  private final DeferredSignalTracker deferredSignalTracker = new DeferredSignalTracker();

  /**
   * A mapping of Signal arguments to their original parents.  When we remap the
   * arguments in a way that makes sense to the delegate (e.g. getting the field rather
   * than the parameter), we'll need to disconnect and reconnect different arguments. We
   * stash the Signals' parents here so we can restore them when we discard the delegate.
   */
  private final Map<Signal, Collection<Signal>> argumentToParents = new HashMap<>();
  
  /*
   * Store the change propagation contexts.  It will be used to replay the change propagation.
   * This list may be larger than expected signal count as we will store change propagation contexts
   * from argument signals and the one from bound signal.
   */
  private final List<PropagationContext> propagations = new ArrayList<>();
  
  /**
   * This flag will let us know whether the bound signal has changed or not.
   */
  private boolean boundSignalChanged = false;
  
  /**
   * Fails through SignalPreconditions when the source id has no binding.
   */
  public static UnknownFunctionSignal create(SignalBuilder builder) {
    Id id = builder.getSource().getId();
    Signal boundSignal = builder.getContext().findBinding(id);
    SignalPreconditions.checkNotNull(boundSignal, "An UnknownFunctionSignal must have a boundSignal.");
    builder.boundSignal(boundSignal);
    return new UnknownFunctionSignal(builder);
  }

  private UnknownFunctionSignal(SignalBuilder builder) {
    super(builder);

    args = builder.getArgs();
    currentArgs = new HashSet<>();
    // The count covers implicit args, args and the bound signal.
    expectedPropagationCount = FunctionSignal.countAndTrackDependencies(
        builder.getImplicitArgs(), builder.getArgs(), builder.getBoundSignal(), this);
    deferredArgumentCount = DeferredArgumentUtil.calculateDeferredArgumentCount(this.args, builder.getBoundSignal());

    boundSignal = builder.getBoundSignal();
    SignalPreconditions.checkNotNull(boundSignal, "Use UnknownFunctionSignal.create() instead.");

    // Bindings are captured now so the delegate is later built in the same scope.
    bindings = registry.getSignalBindings();

    // If we have no expected signals, we should register as a deferred signal
    if (!expectsPropagations()) {
      // With zero expected propagations, nothing would ever complete a propagation round here, so
      // the registry must handle this signal as deferred.
      registry.registerDeferredSignal(this);
    }
  }

  protected final boolean expectsPropagations() {
    return expectedPropagationCount > 0;
  }

  private int getExpectedSignalCount() {
    return expectedPropagationCount;
  }

  @Override
  public final int getDeferredArgumentCount() {
    return deferredArgumentCount;
  }

  @Override
  protected Value memoValue() {
    initializeDelegate();
    return delegate.memoValue(evalPath(), context());
  }
  
  /**
   * Create and evaluate the delegate if it does not exist yet.
   */
  private void initializeDelegate() {
    AppianScriptContext context = context();
    // The delegate is built once. It is only rebuilt after a bound-signal change resets it to
    // null.
    if (delegate == null) {
        context.pushUnknownFunctionSignal(this, bindings);
        try {
          /*
           * Early in the change propagation algorithm, the UnknownFunctionSignal was setup as a signal who 
           * is responsible for the re-evaluation of its children.  When we evaluate the args, change
           * propagation will run through the UnknownFunctionSignal rather than the delegate.
           * We create the delegate signal here, but we need to be careful to rearrange the parenting 
           * relationships to reflect the fact that the children depend on the delegate, not the other way
           * around. 
           */
          prepareArgumentDependencyTracking();
          // Argument parents were cleared just before, so the parents recorded after this build
          // are only those the delegate's construction and evaluation attached.
          SignalBuilder builder = SignalBuilder.init(source, update, context).args(args)
            .withBindingId(null).loadBindingId(null);
          delegate = getSpecificDelegate(context, builder);
          delegate.memoValue(evalPath(), context());
          // Afterwards each argument's sole parent is this signal, so argument propagations arrive
          // here and are replayed.
          captureArgumentParents(args);

          // make this signal's first parent a parent of the delegate
          delegate.addParent(parents.iterator().next());

        } finally {
          // The pop in finally keeps the context stack balanced if delegate creation throws.
          context.popUnknownFunctionSignal();
        }
    }
  }

  /**
   * Remove all the argument-as-parent dependencies on this signal. The delegate signal will assume this role.
   */
  private void prepareArgumentDependencyTracking() {
    argumentToParents.clear();
    args.stream().forEach((Signal arg) -> ((AbstractSignal) arg.cast()).clearParents());
  }
  
  /**
   * In order to reattach the arguments to the real parents later, save the argument-parent relationship.
   */
  @SuppressWarnings("cast")
  private void captureArgumentParents(List<Signal> args) {
    for (Signal argument: args) {
      AbstractSignal arg = (AbstractSignal) argument.cast();
      // The copy is taken before clearParents, so the saved parents survive the clear.
      argumentToParents.put(arg, ImmutableList.copyOf(arg.getParents()));
      arg.clearParents();
      arg.addParent(this);
    }
  }

  private AbstractSignal getSpecificDelegate(AppianScriptContext context, SignalBuilder builder) {
    try {
      // Only rules and lambdas get a RuleSignal. Any other evaluable, or a resolution failure
      // (logged), falls back to FunctionSignal.
      if (update instanceof FunctionCall) {
        FunctionCall fc = (FunctionCall) update;
        Evaluable e = fc.getResolvedEvaluable(evalPath(), context);
        if (e instanceof Rule || e instanceof LambdaEvaluable) {
          return new RuleSignal(builder);
        }
      }
    } catch (ScriptException e) {
      LOG.error("Could not resolve Evaluable for FunctionCall: " + update + e);
    }
    return new FunctionSignal(builder);
  }

  @Override
  public final void onChangePropagation0(PropagationContext propagationContext) {
    /*
     * A propagation from the bound signal only records whether it changed; propagations
     * from other signals are stored so they can be replayed later.
     */
    if (propagationContext.getInvokedBy() == boundSignal) {
      // Changes are OR-ed, so one changed bound-signal propagation marks it changed until the
      // delegate is rebuilt. Bound-signal propagations are never replayed.
      boundSignalChanged |= propagationContext.isChanged();
    } else {
      propagations.add(propagationContext);
    }

    /*
     * A function could not be requesting any signal propagation because
     * it has a propagation number of 0 (arguments are defined by local
     * scalars).  If that is the case, then we should exit this early, 
     * until all arguments are resolved at the top of expression tree.
     */
    int expectedSignalCount = getExpectedSignalCount();

    // With zero expected signals this returns before counting, so no replay happens from this
    // method.
    if (expectedSignalCount == 0) {
      return;
    }

    // Add to the set of arguments that have propagated.
    currentArgs.add(propagationContext.getInvokedBy());

    @SuppressWarnings("cast")
    AbstractSignal invokedBy = (AbstractSignal) propagationContext.getInvokedBy().cast();
    
    /*
     * UnknownFunctionSignal might not receive all of the propagations from argument signals
     * because UnknownFunctionSignal will receive propagation from the bound signal.
     * Note that we replay the propagations for the parent of UnknownFunctionSignal once
     * we process all of the propagations from arguments and the bound signal.  This raises
     * a question on whether, rely on argument signals to detect changes or is the change
     * flag on the propagation from the bound signal sufficient? Note that we will create
     * only one delegate signal, it is possible that UnknownFunctionSignal exists in different
     * paths of the expression tree.  Each path could have different change status on the
     * propagation context, UnknownFunctionSignal really can only rely on the change status
     * from the argument signals because there is only one delegate signal.  We will randomly
     * pick a propagation from one of the execution paths, all subsequent calls will be ignored.
     * We still need argument signals because we can derive uninstantiatd parameter and
     * deferred returns if they change from instantiated to uninstantiated.
     */
    boolean initializedAndOnActiveEvalPath = isInitialized() && isOnActiveEvalPath();
    // While this signal is initialized and active, only changes from arguments that are themselves
    // initialized and active count; otherwise any change counts.
    if (initializedAndOnActiveEvalPath) {
      if (invokedBy.isInitialized() && invokedBy.isOnActiveEvalPath()) {
        this.changed |= propagationContext.isChanged();
      }
    } else {
      this.changed |= propagationContext.isChanged();
    }

    LOG.logPropagation(
      this,
      "Received %d of %d expected signals, propagationContext=[%s]",
      currentArgs.size(),
      expectedSignalCount,
      propagationContext);

    if (currentArgs.size() == expectedSignalCount) {
      if (this.changed) {
        if (initializedAndOnActiveEvalPath) {
          LOG.logPropagation(
            this,
            "Received all args and was changed, reevaluating");
          /*
           * If bound signal has changed, we need to get a new delegate from memoValue.  The bound
           * signal could return a different delegate signal that we need to use to continue change
           * propagation.
           */
          if (boundSignalChanged) {
            // The old delegate is unhooked from the graph and from the saved argument parents
            // before a new one is built against the changed binding.
            delegate.disconnect();

            argumentToParents.values().forEach(
              argsParents -> argsParents.forEach(
                argsParent -> ((AbstractSignal) argsParent.cast()).disconnectThrough(delegate)
              )
            );

            delegate = null;

            deferredSignalTracker.reset();

            initializeDelegate();

            boundSignalChanged = false;
          }
        } else {
          // Avoid initializing delegate early.
          clearMemoValue();
        }
      }
      // Copied before the reset below because the replay still needs it.
      boolean changed = this.changed;

      currentArgs.clear();
      this.changed = false;

      replayPropagationsToDelegate(changed, propagationContext.getPropagationCycleId());
    }
  }

  /**
   * Since we dynamically change the edges in the dependency graph throughout the
   * evaluation of an expression tree, knowledge of execution evalPath may not be
   * known to all the signals.  This function will replay all the propagation events to
   * the delegate signal and the delegate signal will use the new propagation cycle to
   * replay the propagation events to its children.  We will try to be smart about not
   * creating a new propagation context.  If the delegate is not constant and was created
   * before the given propagation cycle, we will just replay the propagation events received
   * so far to the original parents of the arguments.
   */
  protected void replayPropagationsToDelegate(boolean changed, PropagationCycleId propagationCycleId) {

    // Without a delegate, a single propagation goes out as if sent by this signal.
    if (isInitialized()) {

      deferredSignalTracker.touchAll(propagationCycleId);

      // A non-constant delegate from an earlier cycle gets each stored propagation forwarded to
      // the saved parents of its sender. Otherwise one fresh propagation from the delegate goes to
      // this signal's parents.
      if (!delegate.isConstant() && delegate.createdBefore(propagationCycleId)) {
        for (PropagationContext propagation : propagations) {
          Signal sourceArgument = propagation.getInvokedBy();
          // A sender with no saved parents maps to null, which sendPropagationTo ignores.
          sendPropagationTo(propagation, argumentToParents.get(sourceArgument));
        }
      } else {
        PropagationContext propagation = new PropagationContext(changed, delegate, propagationCycleId);
        sendPropagationTo(propagation, parents);
      }
    } else {
      PropagationContext propagationContext = new PropagationContext(changed, this, propagationCycleId);
      sendPropagationTo(propagationContext, parents);
    }
    // Cleared so that the next round replays only its own propagations.
    propagations.clear();
    propagationsSent++;
  }
  
  private void sendPropagationTo(PropagationContext propagation, Collection<Signal> targets) {
    if (targets == null) {
      return;
    }
    
    // Defunct parents are collected during the loop and handed to the sending signal once, after
    // all targets have been notified.
    Collection<Signal> defunctParents = new ArrayList<>(targets.size());
    for (Signal target : targets) {
      try {
        target.onChangePropagation(propagation);
      } catch (PropagationToDefunctSignalError e) {
        defunctParents.add(target);
      }
    }
    ((AbstractSignal) propagation.getInvokedBy().cast()).handleDefunctParents(defunctParents);
  }

  @Override
  public void clearMemoValue() {
    // Once a delegate exists, the memoized value lives there, not here.
    if (delegate != null) {
      delegate.clearMemoValue();
    } else {
      super.clearMemoValue();
    }
  }

  @Override
  public SignalTree signalTree() {
    // Before the delegate exists, the tree refers back to this signal.
    return (delegate == null) ? new UnknownFunctionSignalTree() : delegate.signalTree();
  }

  @Override
  protected final Value reevaluate0(EvalPath evalPath, AppianScriptContext context) {
    // The UnknownFunctionSignal cannot be reevaluated in this way. Only the delegate signal
    // should be reevaluated. The delegate will be reevaluated in the memoValue() call.
    throw new UnsupportedOperationException("Call memoValue() or reevaluateDuringChangePropagation() instead " +
        "for UnknownFunctionSignals");
  }

  @Override
  protected final Signal newSignalBasedOnBoundSignal(SignalBuilder builder) {
    return create(builder);
  }

  /**
   * Register a delegate rule signal with a constant body with the deferred signal tracker.
   *
   * @param ruleSignal a signal whose body is a constant
   */
  public void registerDelegateRuleWithConstantBody(Signal ruleSignal) {
    deferredSignalTracker.registerRuleWithConstantBody(ruleSignal);
  }

  /**
   * Deregister a deferred signal of the delegate from the deferred signal tracker.
   *
   * @param signal the signal to deregister
   */
  public void deregisterDelegateDeferredSignal(Signal signal) {
    deferredSignalTracker.deregisterDeferredSignal(signal);
  }

  /**
   * Register a deferred signal of the delegate with the deferred signal tracker.
   *
   * @param signal the signal to register
   */
  public void registerDelegateDeferredSignal(Signal signal) {
    deferredSignalTracker.registerDeferredSignal(signal);
  }

  private final class UnknownFunctionSignalTree extends SignalTree implements IsFunctionCall {
    public UnknownFunctionSignalTree() {
      super(UnknownFunctionSignal.this);
    }

    public UnknownFunctionSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      return new UnknownFunctionSignalTree(lexicalEvalPath, lexicalContext, this);
    }
  }

  @Override
  protected void onDependencyCompacted(Signal defunct, Signal replacement) {
    // Compaction cannot remap the argument-to-parent bookkeeping kept here, so it is rejected.
    throw new UnsupportedOperationException("UnknownFunctionSignal does not support child signal replacement");
  }
  
  @Override
  public long sizeOf() {
    MemoryMeasurer measurer = MemoryMeasurer.measurement(super.sizeOf())
      .addObjectFields(args.size())                     // args
      .addObjectFields(propagations.size())             // propagations
      .addIntegerFields(2)                              // expectedPropagationCount, deferredArgumentCount
      .addBooleanFields(2)                              // changed, boundSignalChanged
      .addObjectFields(3);                              // boundSignal, bindings, delegate
    
    for (Collection<Signal> argumentSignals : argumentToParents.values()) {
      // One object field is counted per saved parent of each argument.
      measurer.addObjectFields(argumentSignals.size());
    }
    
    return measurer.getSize();
  }
}
