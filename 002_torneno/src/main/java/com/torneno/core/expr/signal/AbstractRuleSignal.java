/*
 * Runs every reevaluation of a rule signal between a push and a pop on the registry's rule-signal
 * stack, so subclasses implement only reevaluate000 and run while this signal and its bindings are
 * on top.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;

import javax.script.ScriptException;

/**
 * Captures pushing and popping any rule signal onto a stack
 * 
 */
abstract class AbstractRuleSignal extends PassThroughSignal {
	
	/**
	 * Read from the registry once, when the signal is built, and pushed with the signal on every
	 * reevaluation.
	 */
	private final Object bindings;

	public AbstractRuleSignal(final Tree source, final Tree update, SignalRegistry registry, Id withBindingId, final Id loadBindingId) {
		super(source, update, registry, withBindingId, loadBindingId);
		this.bindings = registry.getSignalBindings();
	}

	@Override
	protected final Value reevaluate00(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
		
		registry.pushRuleSignal(this, bindings);
		try {
			return reevaluate000(evalPath, context);
		} finally {
			// The pop is in finally, so an exception from reevaluate000 still leaves the stack
			// balanced.
			registry.popRuleSignal();
		}
	}
	
	protected abstract Value reevaluate000(final EvalPath evalPath, final AppianScriptContext context) throws ScriptException;

}
