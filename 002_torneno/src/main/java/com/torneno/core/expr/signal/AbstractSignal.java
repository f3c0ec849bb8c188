/*
 * Base of the reactive signal graph. Each signal wraps one update tree node, caches its last
 * value, and forwards change notifications to the parent signals that depend on it. The
 * constructor registers the signal with the registry. The eval path and context are filled in by
 * init or by the first memoValue call. memoValue evaluates lazily through the subclass's
 * reevaluate0, writes the result into any bound variable and may replace the signal with a
 * compacted one. send records the propagation cycle and notifies parents created before that
 * cycle, pruning parents found to be defunct. After each save event,
 * onSaveEventEndRunPreconditions requires every active, propagating signal to have sent exactly
 * one propagation.
 */
package com.torneno.core.expr.signal;

import static com.torneno.core.expr.signal.SignalPreconditions.checkNotNull;
import static com.torneno.core.expr.signal.SignalPreconditions.checkState;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.DebuggerService;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.signal.logging.Abbreviator;
import com.torneno.core.expr.signal.logging.SignalLogger;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

abstract class AbstractSignal implements Signal, Serializable {
  private final static SignalLogger LOG = SignalLogger.getLogger(AbstractSignal.class);
  private final static CompactionStrategies COMPACTION_STRATEGIES = new CompactionStrategies();

  protected final LiftedTree source;
  protected final Tree update;
  protected final SignalRegistry registry;
  /**
   * Parents are the signals notified when this one changes; duplicates are rejected except for
   * ElidedParameterSignal.
   */
  final Set<Signal> parents;
  /**
   * A null memo value means the next read must reevaluate; constant signals keep theirs even when
   * cleared.
   */
  private Value memoValue;
  private AppianScriptContext context;
  private EvalPath evalPath;
  private boolean constant;
  /**
   * Set exactly once by setCreated; createdBefore dereferences it, so it must be set before any
   * propagation reaches a parent check.
   */
  private PropagationCycleId created;
  private PropagationCycleId lastModified, lastTouched;
  /**
   * Counts propagations sent since the last save-event check, which resets it to zero.
   */
  protected int propagationsSent;
  protected Id ruleInputBindingId;
  private final Id withBindingId;
  private final Id loadBindingId;
  /**
   * Non-null only for a signal that has a load binding id but is not itself a LoadBindingSignal;
   * its presence stops this signal from propagating to parents.
   */
  private final LoadBindingSignal loadBinding;
  protected AppianScriptContext bindingContext;
  private Type bindingType;
  protected final Object lexicalBindings;
  private boolean defunct;

  // lazily allocated
  private Set<InputSignal> effectiveDependencies;

  private boolean disconnected = false;

  // Abbreviated form of the update tree, computed once since the update tree never changes.
  private final String abbreviatedUpdate;
  private final String ruleUuid;

  protected AbstractSignal(SignalBuilder builder) {
    LiftedTree source = builder.getSource();
    Tree update = builder.getUpdate();
    // The update must be a plain tree; the lifted form is kept separately in source.
    SignalPreconditions.checkArgument(!(update instanceof LiftedTree));
    this.source = source;
    this.update = update;
    this.abbreviatedUpdate = Abbreviator.abbreviate(update);

    AppianScriptContext context = builder.getContext();
    this.registry = builder.getSignalRegistry();
    this.withBindingId = builder.getWithBindingId();
    this.loadBindingId = builder.getLoadBindingId();

    this.parents = checkNotNull(builder.getParents());
    // The instanceof test means a LoadBindingSignal never creates another load binding signal for
    // itself.
    if (loadBindingId != null && !(this instanceof LoadBindingSignal)) {
      loadBinding = new LoadBindingSignal(context, loadBindingId, this);
    } else {
      loadBinding = null;
    }

    // The registry sees this signal before the subclass constructor has run, and lexicalBindings
    // is read only after that registration.
    registry.onNewSignal(this);
    lexicalBindings = registry.getSignalBindings();

    // The rule UUID is captured only while the debugger is enabled, taken from the rule signal on
    // top of the registry; otherwise it is null.
    Signal signal = registry.peekRuleSignal();
    if (DebuggerService.isEnabled() && signal instanceof AbstractSignal) {
      ruleUuid = String.valueOf(((AbstractSignal) signal.cast()).getEffectiveId());
    } else {
      ruleUuid = null;
    }
  }

  public void setCreated(PropagationCycleId cycleId) {
    checkState(created == null, "Can only set the cycle created attribute once on a signal: %s", this);
    created = cycleId;
  }

  /**
   * Initializes the memo value, eval path and context of this signal.
   */
  final void init(Value memoValue, EvalPath evalPath, AppianScriptContext context) {
    assignMemoValue(memoValue);
    this.evalPath = evalPath;
    this.context = context;
  }

  final void setContextIfNull(AppianScriptContext lexicalContext) {
    if (context == null) {
      context = lexicalContext;
    }
  }

  protected int getDeferredArgumentCount() {
    return 0;
  }

  /**
   * Signals use identity for equals and hashCode, and both are final, so two distinct signals
   * never collide in the parents set or other hash sets.
   */
  @Override
  public final int hashCode() {
    // use reference equality here
    return super.hashCode();
  }

  @Override
  public final boolean equals(Object obj) {
    // use reference equality here
    return this == obj;
  }

  @Override
  public final Id id() {
    return update.getId();
  }

  // this is the id to which we will assign the memo value.
  final Id withBindingId() {
    return withBindingId;
  }

  final Id loadBindingId() {
    return loadBindingId;
  }

  final LoadBindingSignal getLoadBinding() {
    return loadBinding;
  }

  /**
   * A with binding takes precedence over a load binding when both ids are present.
   */
  final Id letBindingId() {
    return withBindingId != null ? withBindingId : loadBindingId;
  }

  @Override
  public final EvalPath evalPath() {
    return evalPath;
  }

  @Override
  public final Tree update() {
    return update;
  }

  @Override
  public final LiftedTree source() {
    return source;
  }

  @Override
  public final void addParent(Signal parent) {
    boolean uniqueParents = parents.add(parent);
    // A second add of the same parent returns false and fails this check, unless this signal is an
    // ElidedParameterSignal.
    checkState(uniqueParents || this instanceof ElidedParameterSignal, "%s has already been added as a parent to %s", parent,
        this);
  }

  final Set<Signal> getParents() {
    return parents;
  }

  @Override
  public void clearMemoValue() {
    if (!isConstant()) {
      memoValue = null;
    }
  }

  @Override
  public final boolean isConstant() {
    return constant;
  }

  final void constant() {
    constant = true;
  }

  /**
   * For example, a constant load binding signal still propagates, while any other constant signal
   * does not.
   */
  protected final boolean isPropagatingSignal() {
    // NB. load bindings propagate even when constant, hence ||
    return !isConstant() || isLoadBinding();
  }

  @Override
  public final AppianScriptContext context() {
    return context;
  }

  public final boolean isProjection() {
    return update.isProjection();
  }

  final boolean isLoadBinding() {
    return loadBindingId != null;
  }

  protected boolean hasComputationCost() {
    return true;
  }

  final boolean isInitialized() {
    return evalPath != null && context != null;
  }

  /**
   * Builds one SignalTree per argument, in argument order.
   */
  protected final SignalTree[] treeSnapshot(List<Signal> args) {
    SignalTree[] body = new SignalTree[args.size()];
    for (int i = 0; i < body.length; i++) {
      body[i] = args.get(i).signalTree();
    }
    return body;
  }

  final void setBindingContext(AppianScriptContext boundContext) {
    this.bindingContext = boundContext;
  }

  final void setBindingType(Type bindingType) {
    this.bindingType = bindingType;
  }

  @Override
  public final Value memoValue(EvalPath evalPath, AppianScriptContext context) {
    if (this.context == null) {
      this.context = context;
    }
    if (this.evalPath == null) {
      this.evalPath = evalPath;
    }
    return memoValue();
  }

  /**
   * Reevaluates only when no value is cached. If the cached value dereferences to an evaluation
   * error, the wrapped exception is thrown. That error value stays cached, so later reads rethrow
   * it without reevaluating until the memo is cleared.
   */
  protected Value memoValue() {
    Preconditions.checkState(isInitialized(), "Not initialized");
    if (memoValue == null) {
      assignMemoValue(reevaluate());
    }

    if (memoValue != null) {
      // A failing dereference is only logged; an evaluation error held by the memo value is rethrown.
      Value effectiveValue = null;
      try {
        effectiveValue = memoValue.dereference();
      } catch (Exception e) {
        LOG.debug(e.getMessage());
      }

      if (effectiveValue != null && effectiveValue.getType().isEvaluationErrorType()) {
        throw (ExpressionRuntimeException) effectiveValue.getValue();
      }
    }
    return memoValue;
  }

  /**
   * Sets the value and writes it to the bound variable without running evaluation hooks or
   * compaction.
   */
  protected final void memoValue(Value newValue) {
    assignMemoValue(newValue);
    syncMemoValueAndBinding(newValue);
  }

  private void assignMemoValue(Value newValue) {
    memoValue = newValue;
  }

  protected abstract void onDependencyCompacted(Signal compacted, Signal replacement);

  protected final void markDefunct() {
    defunct = true;
  }

  protected final boolean isDefunct() {
    return defunct;
  }

  final Value peekMemoValue() {
    return memoValue;
  }

  /**
   * A constant signal with a cached value is never recomputed. Any exception from evaluation is
   * reported to the registry and returned as an EVALUATION_ERROR value rather than thrown.
   * Compaction is skipped in save mode.
   */
  protected final Value reevaluate() {
    if (isConstant() && memoValue != null) {
      return memoValue;
    }
    try {
      Value evaluationResult = handleEvaluation(reevaluate0(evalPath, context));
      if (!context.isSaveMode()) {
        attemptCompaction(evaluationResult);
      }
      return evaluationResult;
    } catch (Exception e) {
      return Type.EVALUATION_ERROR.valueOf(handleEvaluationError(e));
    }
  }

  /**
   * When a strategy supplies a replacement, this signal becomes defunct and each parent is asked
   * to swap it for the replacement.
   */
  private void attemptCompaction(Value evaluationResult) {
    Optional<Signal> replacement = COMPACTION_STRATEGIES.applyCompactionStrategies(this, evaluationResult);
    if (replacement.isPresent()) {
      markDefunct();
      for (Signal parent : parents) {
        AbstractSignal as = parent.cast();
        as.onDependencyCompacted(this, replacement.get());
      }
      registry.logCompaction(this, replacement.get());
    }
  }

  protected abstract Value reevaluate0(EvalPath evalPath, AppianScriptContext context) throws ScriptException;

  /**
   * Only signals with a computation cost are reported to the registry. The debugger receives the
   * memoValue field, which still holds the previous value here because the caller assigns the new
   * one afterwards.
   */
  private Value handleEvaluation(Value newValue) {
    if (hasComputationCost()) {
      registry.onSignalEvaluation(evalPath, update, newValue);
    }
    syncMemoValueAndBinding(newValue);
    boolean isSaveMode = context != null && context.isSaveMode();
    DebuggerService.onReevaluation(evalPath, ruleUuid, memoValue, newValue, isSaveMode);
    return newValue;
  }

  private ExpressionRuntimeException handleEvaluationError(Exception cause) {
    registry.onSignalError(evalPath, update);
    return convertException(cause);
  }

  protected ExpressionRuntimeException convertException(Exception cause) {
    return AppianScriptException.convert(cause, update, update.getId());
  }

  final boolean isOnActiveEvalPath() {
    checkState(isInitialized());
    return !registry.isEvalPathInactive(evalPath);
  }

  /**
   * lastTouched is updated on every send and lastModified only on a change. A changed signal off
   * the active eval path drops its cached value so it recomputes when next read. A signal hosting
   * a load binding records the send with the registry but does not notify parents.
   */
  final void send(boolean changed, PropagationCycleId propagationCycleId) {
    checkSendPreconditions();

    lastTouched = propagationCycleId;
    if (changed) {
      lastModified = propagationCycleId;
    }

    // A changed signal that is not on an active eval path drops its memo value.
    if (isInitialized() && changed && !isOnActiveEvalPath()) {
      clearMemoValue();
    }

    registry.onSend(this);
    if (shouldSendPropagations()) {
      propagateChangeToParents(changed, propagationCycleId);
    }
  }

  /**
   * The target is the with binding if present, otherwise the rule input binding. For example, with
   * withBindingId null and ruleInputBindingId set, the value is cast as a rule parameter and
   * written to that rule input. Nothing is written before initialization or when there is no
   * binding context.
   */
  private void syncMemoValueAndBinding(Value newValue) {
    if (!isInitialized()) {
      return;
    }

    // Prefer the with binding, falling back to the rule input binding.
    Id idToUpdate = (withBindingId == null) ? ruleInputBindingId : withBindingId;

    if (idToUpdate != null) {
      if (bindingContext == null) {
        // No binding context, so there is nothing to update.
        return;
      }

      checkState(bindingContext != null, "Did not expect to have an bound id but no binding context: %s", this);
      boolean isRuleBinding = ruleInputBindingId != null;
      Value castNewValue = (newValue != null && newValue.getType().isEvaluationErrorType()) // error values are stored uncast
          ? newValue
          : Rule.castRuleParameter(bindingType, bindingContext, newValue, isRuleBinding);
      bindingContext.setAttributeAndSkipNotification(idToUpdate, castNewValue);
    }
  }

  /**
   * Defunct signals bypass these checks. Otherwise a constant signal, or a second send before the
   * save-event reset, fails.
   */
  private void checkSendPreconditions() {
    if (isDefunct()) {
      return;
    }

    checkState(!isConstant(), "Constant signal should not send a propagation: signal=%s", this);
    checkState(propagationsSent == 0, "Signal already sent one propagation: signal=%s", this);
  }

  /**
   * The counter is incremented before any parent is notified. Iteration runs over a copy of the
   * parents, and defunct parents are collected and removed only after the loop.
   */
  private void propagateChangeToParents(boolean changed, PropagationCycleId propagationCycleId) {
    propagationsSent++;
    if (isInitialized()) {
      DebuggerService.onPropagationSent(getClass(), evalPath, ruleUuid, changed, context.isSaveMode());
    }
    LOG.logPropagation(this, "Propagating to %d parent(s), changed=%b cycle=%s", parents.size(), changed, propagationCycleId);
    PropagationContext propagationContext = new PropagationContext(changed, this, propagationCycleId);
    Collection<Signal> defunctParents = new ArrayList<>(parents.size());
    for (Signal parent : new ArrayList<>(parents)) {
      AbstractSignal p = parent.cast();
      // Only parents whose created cycle is before this cycle receive the propagation.
      if (p.createdBefore(propagationCycleId)) {
        try {
          p.onChangePropagation(propagationContext);
        } catch (PropagationToDefunctSignalError e) {
          LOG.debug("Propagated to defunct signal, removing parent %s from %s", p, this);
          defunctParents.add(p);
        }
      } else {
        // Parents created during the current propagation cycle are skipped.
        LOG.logPropagation("Skipping propagation to newly created signal: %s", p);
      }
    }

    handleDefunctParents(defunctParents);
  }

  /**
   * Removing the last parent leaves nothing to notify, so this signal becomes defunct as well.
   */
  protected final void handleDefunctParents(Collection<Signal> defunctParents) {
    if (defunctParents.isEmpty()) {
      return;
    }

    parents.removeAll(defunctParents);
    if (parents.isEmpty()) {
      LOG.debug("No more non-defunct parents, marking signal as defunct: %s", this);
      markDefunct();
    } else {
      LOG.debug("Remaining non-defunct parents:");
      for (Signal parent : parents) {
        LOG.debug("    > %s", parent);
      }
    }
  }

  final boolean createdBefore(PropagationCycleId propagationCycleId) {
    return created.isBefore(propagationCycleId);
  }

  /**
   * A defunct signal throws PropagationToDefunctSignalError so that the sender can prune it from
   * its parents.
   */
  @Override
  public final void onChangePropagation(PropagationContext propagationContext) {
    if (isDefunct()) {
      LOG.debug("Defunct signal received propagation: %s", this);
      throw new PropagationToDefunctSignalError(this.toString());
    }
    LOG.logPropagation(this, "onChangePropagation propagationContext=[%s]", propagationContext);
    onChangePropagation0(propagationContext);
  }

  // a signal that hosts a load binding does not propagate to its parents
  private boolean shouldSendPropagations() {
    return loadBinding == null;
  }

  protected Signal newSignalBasedOnBoundSignal(SignalBuilder builder) {
    throw new IllegalStateException("Unexpected bound signal type: " + this);
  }

  protected Id getEffectiveId() {
    return id();
  }

  protected abstract void onChangePropagation0(PropagationContext propagationContext);

  /**
   * Produces text such as "X->Y (hash) V evalPath=... memoValue=[type]
   * created/lastTouched/lastModified=a/b/c update=[...]", with the binding ids included only when
   * set.
   */
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName());
    if (update != null) {
      sb.append("->").append(update.getClass().getSimpleName());
    }
    sb.append(" (").append(hashCode()).append(")");

    appendStateAsStringForLogging(sb);

    int deferredArgumentCount = getDeferredArgumentCount();
    if (deferredArgumentCount > 0) {
      sb.append(" ").append(deferredArgumentCount).append(" deferred argument(s)");
    }

    sb.append(" evalPath=").append(evalPath);

    String memoValueType = memoValue == null ? "null" : memoValue.getType().getTypeName();
    sb.append(" memoValue=[").append(memoValueType).append("]");
    sb.append(" created/lastTouched/lastModified=");
    sb.append(created).append("/").append(lastTouched).append("/").append(lastModified);
    if (withBindingId != null) {
      sb.append(" withBinding=").append(withBindingId);
    }
    if (loadBindingId != null) {
      sb.append(" loadBinding=").append(loadBindingId);
    }
    sb.append(" update=[").append(abbreviatedUpdate).append("]");
    return sb.toString();
  }

  protected StringBuilder appendStateAsStringForLogging(StringBuilder sb) {
    return sb.append(" ").append(isConstant() ? "C" : "V");
  }

  final boolean lastUpdatedBefore(Signal other) {
    // Compares the cycles in which each signal last changed; other must be an AbstractSignal.
    return lastModified.compareTo(((AbstractSignal) other).lastModified) < 0;
  }

  @Override
  public SignalTree signalTree() {
    return new SignalTree(this);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final <T extends Signal> T cast() {
    return (T) this;
  }

  /**
   * Validates the propagation count for the save event that just ended, then resets it for the
   * next one.
   */
  final void onSaveEventEndRunPreconditions() {
    checkOnSaveEventEndPreconditions();
    propagationsSent = 0;
  }

  /**
   * Disconnected or defunct signals are exempt. Signals hosting a load binding and constant
   * signals must have sent zero propagations, and every other signal exactly one.
   */
  private void checkOnSaveEventEndPreconditions() {
    if (disconnected || defunct) {
      return;
    }

    if (!shouldSendPropagations()) {
      checkState(propagationsSent == 0,
          "Root load binding signal issued at least one propagation " +
              "propagationsSent=%s, \nsignal=%s", propagationsSent, this);
    } else if (isConstant()) {
      checkState(propagationsSent == 0,
          "Constant signal issued at least one propagation " +
              "propagationsSent=%s, \nsignal=%s", propagationsSent, this);
    } else {
      checkState(propagationsSent == 1, "Non-constant signal did not issue exactly one propagation " +
          "propagationsSent=%s, \nsignal=%s", propagationsSent, this);
    }
  }

  @Override
  public long sizeOf() {
    return MemoryMeasurer.measurement()
        .addMemoValue(memoValue)
        .addEvalPath(evalPath)
        .addBooleanFields(1)
        .addIntegerFields(1)
        .addObjectFields(11)
        .addObjectFields(parents.size())
        .getSize();
  }

  /**
   * Returns the effective signal only when it is a LambdaDefinitionSignal; otherwise it returns
   * this signal.
   */
  Signal traverseBoundSignal() {
    Signal effectiveSignal = effectiveSignalForTraversal();
    if (effectiveSignal instanceof LambdaDefinitionSignal) {
      return effectiveSignal;
    }
    return this;
  }

  protected Signal effectiveSignalForTraversal() {
    return this;
  }

  public void disconnect() {
    disconnected = true;
  }

  /**
   * Marks this signal and, recursively, its parents as disconnected. Recursion stops at the
   * delegate, which is marked but whose parents are not visited.
   */
  public void disconnectThrough(Signal delegate) {
    disconnect();
    if (this != delegate) {
      parents.forEach(p -> ((AbstractSignal)p.cast()).disconnectThrough(delegate));
    }
  }

  final boolean isDisconnected() {
    return disconnected;
  }

  public void clearParents() {
    parents.clear();
  }

  final Set<InputSignal> effectiveDependencies() {
    return effectiveDependencies;
  }

  /**
   * The first call allocates the set. Adding succeeds while it holds fewer than two entries, so a
   * third distinct input is refused with false.
   */
  final boolean onEffectiveDependencyDiscovery(InputSignal inputSignal) {
    if (effectiveDependencies == null) {
      effectiveDependencies = new HashSet<>();
    } else if (effectiveDependencies.size() >= 2) {
      return false;
    }
    effectiveDependencies.add(inputSignal);
    return true;
  }
}
