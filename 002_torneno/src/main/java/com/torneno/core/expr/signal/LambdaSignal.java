/*
 * Evaluates a lambda body as a rule signal that is marked constant when it is built. On
 * reevaluation it evaluates the update tree inside the rule-signal push and pop that
 * AbstractRuleSignal provides. Its signal tree carries the IsLambda marker, so consumers of the
 * tree can recognize it.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.tree.IsLambda;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import javax.script.ScriptException;

/**
 * Supports the delayed evaluation semantics for lambda functions
 * 
 */
final class LambdaSignal extends AbstractRuleSignal implements IsLambda {

	private final class LambdaSignalTree extends Signal.SignalTree implements IsLambda {
		public LambdaSignalTree() {
			super(LambdaSignal.this);
		}
	}
	
	/**
	 * @see AbstractRuleSignal#AbstractRuleSignal(Tree, Tree, SignalRegistry, Id, Id)
	 */
	public LambdaSignal(final Tree source, final Tree update, SignalRegistry registry, Id withBindingId, final Id loadBindingId) {
		super(source, update, registry, withBindingId, loadBindingId);
		constant();
	}

	@Override
	public Signal.SignalTree signalTree() {
		// A new tree object is returned on every call, each one bound to this signal.
		return new LambdaSignalTree();
	}
	
	@Override
	protected Value reevaluate000(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
		return update.eval(evalPath, context);
	}

	@Override
	protected ExpressionRuntimeException convertException(final Exception cause) {
		if(cause instanceof ExpressionRuntimeException) {
			return (ExpressionRuntimeException) cause;
		}
		return new ExpressionRuntimeException(cause);
	}
}
