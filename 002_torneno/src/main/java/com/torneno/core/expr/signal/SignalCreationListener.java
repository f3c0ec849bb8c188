package com.torneno.core.expr.signal;

/**
 * Listener for the creation of new Signals.
 * 
 */
public interface SignalCreationListener {

	/**
	 * Hook for when a new Signal is created. Usually the best time to attach.
	 * 
	 * @param signal Signal to attach to.
	 */
	void onNewSignal(Signal signal);
}
