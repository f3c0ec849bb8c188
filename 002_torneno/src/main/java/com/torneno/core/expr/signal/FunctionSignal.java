/*
 * A signal for a function application that waits for propagations from its dependencies and
 * reevaluates once every expected one has arrived. The constructor makes this signal a parent of
 * each implicit argument, argument and bound signal, counts the propagating ones, and marks itself
 * constant when none exist. Each propagation records its sender and merges its changed flag. When
 * the round is complete, the signal reevaluates or clears its memo, resets its round state and
 * sends onward. The deferred-argument count decides whether binding to this signal yields another
 * FunctionSignal.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.logging.SignalLogger;
import com.torneno.core.expr.tree.IsFunctionCall;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class FunctionSignal extends AbstractSignal {
  private static final SignalLogger LOG = SignalLogger.getLogger(FunctionSignal.class);

  /**
   * Mutable copy so that onDependencyCompacted can swap a compacted argument for its replacement.
   */
  protected final List<Signal> args;
  /**
   * Distinct senders in the current round; a repeated propagation from the same signal does not
   * advance the count.
   */
  private final Set<Signal> currentArgs;
  private final int expectedPropagationCount;
  private final int deferredArgumentCount;
  /**
   * Merged changed flag for the current round, cleared once the round is sent.
   */
  private boolean changed;

  public FunctionSignal(SignalBuilder builder) {
    super(builder);
    this.args = Lists.newArrayList(builder.getArgs());
    this.currentArgs = new HashSet<>();
    // Each dependency gets this signal as a parent, but only propagating ones are counted.
    // Example: a literal arg, a propagating arg and a propagating bound signal give 2.
    this.expectedPropagationCount = countAndTrackDependencies(builder.getImplicitArgs(), builder.getArgs(),
      builder.getBoundSignal(), this);
    this.deferredArgumentCount = calculateDeferredArgumentCount(args, builder.getBoundSignal());

    // Must follow the assignment of expectedPropagationCount, which expectsPropagations reads.
    if (!expectsPropagations()) {
      constant();
    }
  }

  protected int calculateDeferredArgumentCount(List<Signal> args, Signal boundSignal){
    return DeferredArgumentUtil.calculateDeferredArgumentCount(args, boundSignal);
  }

  /**
   * Dependencies are visited in order: implicit args, then args, then the bound signal if present.
   */
  protected static int countAndTrackDependencies(Set<Signal> implicitArgs, List<Signal> args, Signal boundSignal, Signal parent) {
    Iterable<Signal> dependencies = Iterables.concat(implicitArgs, args, boundSignal != null ? Collections.singletonList(boundSignal) : Collections.emptyList());
    int count = 0;
    for (Signal dependency : dependencies) {
      dependency.addParent(parent);

      if (dependency.<AbstractSignal> cast().isPropagatingSignal()) {
        count++;
      }
    }
    return count;
  }

  protected final boolean expectsPropagations() {
    return expectedPropagationCount > 0;
  }

  @Override
  public SignalTree signalTree() {
    return new FunctionSignalTree();
  }

  @Override
  public final void onChangePropagation0(PropagationContext propagationContext) {
    final int expectedSignalCount = getExpectedSignalCount();
    // A count of zero means the signal was made constant at construction, so no propagation
    // reaches a reevaluation.
    if (expectedSignalCount == 0) {
      // no common signals, don't reevaluate anything or propagate
      // this should always be a "constant" function. no need to reevaluate.
      return;
    }
    
    currentArgs.add(propagationContext.getInvokedBy());
    final AbstractSignal invokedBy = propagationContext.getInvokedBy().cast();

    // Computed once so the same view of this signal governs both the changed merge and the final
    // branch.
    final boolean initializedAndOnActiveEvalPath = isInitialized() && isOnActiveEvalPath();

    if (initializedAndOnActiveEvalPath) {
      // While this signal is active, a change from an inactive or uninitialized sender is not
      // allowed to trigger reevaluation.
      if (invokedBy.isInitialized() && invokedBy.isOnActiveEvalPath()) {
        this.changed |= propagationContext.isChanged();
      }
      // else we ignore the "changed" attribute of the propagation, because its not from the active eval path
    } else {
      //this is an uninitialized/inactive signal and since our dependencies could be in an inconsistent state, we'll always reevaluate
      this.changed |= propagationContext.isChanged();
    }

    LOG.logPropagation(this, "Received %d of %d expected signals, propagationContext=[%s]",
      currentArgs.size(),
      expectedSignalCount,
      propagationContext);

    // Example: expected 2; A arrives unchanged, then B arrives changed, so the set reaches 2 and
    // changed is true, which triggers a reevaluation followed by a send with changed=true.
    if (currentArgs.size() == expectedSignalCount) {
      if (this.changed) {
        if (initializedAndOnActiveEvalPath) {
          LOG.logPropagation(this, "Received all args and was changed, reevaluating");

          memoValue(reevaluate());
        } else {
          // we clear the memoValue if its not initialized and/or its not on the active evaluation path
          clearMemoValue();
        }
      }
      // The flag is copied before the reset so that the send still reports it while the next round
      // starts from an empty set.
      final boolean changed = this.changed;
      currentArgs.clear();
      this.changed = false;
      this.send(changed, propagationContext.getPropagationCycleId());
    }
  }

  @Override
  protected Value reevaluate0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    // The snapshot uses the current args list, including any replacements made by compaction.
    return update.eval(evalPath, context, treeSnapshot(args));
  }

  private int getExpectedSignalCount() {
    return expectedPropagationCount;
  }

  @Override
  protected final StringBuilder appendStateAsStringForLogging(StringBuilder sb) {
    super.appendStateAsStringForLogging(sb);

    if (this.changed) {
      sb.append("~");
    }

    // {i/e}
    sb
      .append(" {")
      .append(getCurrentSignalCount())
      .append("/")
      .append(getExpectedSignalCount())
      .append("}");

    return sb;
  }
  
  @Override
  public final int getDeferredArgumentCount() {
    return deferredArgumentCount;
  }
  
  /**
   * A positive deferred count means the result still awaits arguments.
   */
  protected final boolean yieldsProjection() {
    return deferredArgumentCount > 0;
  }

  @Override
  protected final Signal newSignalBasedOnBoundSignal(SignalBuilder builder) {
    // a function yielding a projection is bound to this signal
    if (yieldsProjection()) {
      return new FunctionSignal(builder.boundSignal(this));
    }
    
    return UnknownFunctionSignal.create(builder);
  }

  private final class FunctionSignalTree extends SignalTree implements IsFunctionCall {
    public FunctionSignalTree() {
      super(FunctionSignal.this);
    }

    public FunctionSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      return new FunctionSignalTree(lexicalEvalPath, lexicalContext, this);
    }
  }

  @Override
  public long sizeOf() {
    // Accounts for the changed flag, the two int counters and one object slot per argument.
    return MemoryMeasurer.measurement(super.sizeOf())
      .addBooleanFields(1)
      .addIntegerFields(2)
      .addObjectFields(args.size())
      .getSize();
  }

  @Override
  protected final void onDependencyCompacted(Signal defunct, Signal replacement) {
    // Only the first matching entry is replaced.
    int index = args.indexOf(defunct);
    if (index >= 0) {
      args.set(index, replacement);
    }
  }

  // for testing and debugging purposes only
  @VisibleForTesting
  final int getCurrentSignalCount() {
    return currentArgs.size();
  }

  @VisibleForTesting
  final boolean isChanged() {
    return changed;
  }
}
