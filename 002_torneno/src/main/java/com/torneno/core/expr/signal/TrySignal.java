/*
 * A special-function signal for try, whose first argument signal is the try clause and whose
 * second is the catch clause. When a changed try clause arrives, propagation counts as complete at
 * once, and an active catch clause is scheduled for deactivation. An error from the try clause
 * activates a non-constant, inactive catch clause, clears the memo and sends the change onward.
 * Signals arriving from an inactive catch clause are not counted.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.Tree;

import java.util.List;

import org.apache.log4j.Logger;

final class TrySignal extends SpecialFunctionSignal {

	private static final Logger LOG = Logger.getLogger(TrySignal.class);

	final Signal tryClauseSignal;
	final Signal catchClauseSignal;

	public TrySignal(Tree source, SignalRegistry registry, Tree update,
			List<Signal> args) {
		super(source, registry, update, args);
		// args needs at least two entries; otherwise get throws IndexOutOfBoundsException.
		this.tryClauseSignal = args.get(0);
		this.catchClauseSignal = args.get(1);
	}

	/**
	 * The catch clause counts as active only if it is active and has no pending deactivation.
	 */
	private final boolean isCatchClauseActive() {
		return isActive(catchClauseSignal)
				&& !isScheduledForDeactivation(catchClauseSignal);
	}
 
  @Override
  protected boolean isAllChangePropagationSignalsReceived(boolean changed, Signal latestReceived)
  {
    if (latestReceived == tryClauseSignal && changed)
    {
      if (isCatchClauseActive())
      {
        scheduleForDeactivation(catchClauseSignal); 
      }
      return true;
    }
    return super.isAllChangePropagationSignalsReceived(changed, latestReceived);
  }

  @Override
  protected void incrementCount(Signal latestReceived)
  {
    if(catchClauseSignal.equals(latestReceived) && !isCatchClauseActive()) {
      //do not increment the count if the catch clause is not active
      LOG.debug("Catch clause scheduled for deactivation [" + 
          catchClauseSignal + "]...signal not counted");
    } else {
      super.incrementCount(latestReceived);
    }
  }

	@Override
	public boolean onErrorPropagation0(Exception e, boolean changed,
      Signal invokedBy)
  {
    if (invokedBy == tryClauseSignal)
    {
      incrementCount(invokedBy);
      applyChangedState(changed);

      LOG.debug("Try clause failed [" + tryClauseSignal + "]...catch will be returned");

      // A constant or already active catch clause is not rescheduled; the memo is updated only
      // once all expected signals have arrived.
      if (!catchClauseSignal.isConstant() && !isCatchClauseActive())
      {
        LOG.debug("Activating catch clause [" + catchClauseSignal + "]");
        scheduleForActivation(catchClauseSignal);
        this.clearMemoValue();
        send(changed);
      }
      else if (super.isAllChangePropagationSignalsReceived(changed, invokedBy))
      {
        updateMemoValue();
      }
      return true;
    }
    return super.onErrorPropagation0(e, changed, invokedBy);
  }
}
