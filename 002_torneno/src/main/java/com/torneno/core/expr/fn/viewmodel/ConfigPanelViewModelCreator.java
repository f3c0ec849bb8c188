package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Interface for generating the view model used in the design view for a form component
 */
public interface ConfigPanelViewModelCreator extends ViewModelCreator {
  /**
   * Builds the config panel view model for the node described by params. ChildViewModelDispatcher
   * calls it on the creator that matched.
   */
  Value createConfigPanelViewModel(EvalPath evalPath, AppianScriptContext context, ViewModelCreatorParameters params) throws
      ScriptException;
}
