package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * View model creator designed for processing any {@code ParseModel} based expression into a series of view models
 * conducive for the expression navigator.
 * 
 */
public interface NavigatorViewModelCreator extends ViewModelCreator {

    /**
     * Returns a view model which contains a view of all the possible "nodes" of {@code currentParseModel} in a flat,
     * one dimensional fashion. By "nodes", we mean any sub-expressions that directly show up in the {@code ParseModel}
     * (for example, a component).
     *
     * @param evalPath
     *            information about the component, parameter, function, rule, and sequence of the current evaluation.
     * @param context
     *            the context in which the current expression is being evaluated.
     * @param params
     *            {@code ViewModelCreatorParameters} object which contains the {@code ParseModel}s for the current
     *            evaluation.
     * @return {@code NavigatorViewModel} object which contains the data for the current navigator view model at the
     *         location of {@code currentParseModel}.
     */
    NavigatorViewModel createNavigatorViewModel(EvalPath evalPath, AppianScriptContext context,
            ViewModelCreatorParameters params) throws ScriptException;
}
