/*
 * A lifted wrapper for try calls whose only change is that evaluation builds a TrySignal, which
 * switches between the try clause and the catch clause as failures and changes arrive.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.Try;

import java.util.List;

import javax.script.ScriptException;

final class LiftedTry extends LiftedFunction {

	public LiftedTry(Try tryFunction, Args args) {
		super(tryFunction, args);
	}

	@Override
	protected FunctionSignal newFunctionSignal(EvalPath evalPath, AppianScriptContext context, List<Signal> args) throws ScriptException
	{
		return new TrySignal(this, context, update, args);
	}
}
