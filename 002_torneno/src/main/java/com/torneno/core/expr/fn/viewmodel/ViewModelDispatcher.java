package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Dispatches the creation of a view model for the given parameters.
 */
public interface ViewModelDispatcher<R> {
    /**
     * Returns the view model of type R for the node the parameters describe. Expression evaluation
     * failures propagate as ScriptException.
     */
    R dispatch(EvalPath evalPath, AppianScriptContext appianScriptContext, ViewModelCreatorParameters params) throws ScriptException;
}
