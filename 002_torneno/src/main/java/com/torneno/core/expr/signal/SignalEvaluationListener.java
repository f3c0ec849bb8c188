package com.torneno.core.expr.signal;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;

/**
 * Listener interface to listen for the reevaluation of any particular Signal.
 * 
 */
public interface SignalEvaluationListener {
	/**
	 * Invoked whenever a Signal with the match evaluates
	 * 
	 * @param path evaluation path of the signal
	 * @param source source tree of the signal
	 * @param value evaluated value
	 */
	void onEvaluation(EvalPath path, Tree source, Value<?> value);
	
	void onError(EvalPath path, Tree source);
}
