package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * This interface is only for navigation tree purposes. It should be used to build the {@link
 * NavigatorViewModel}.
 */
public interface NavigatorViewModelCreator extends ViewModelCreator {

  /**
   * Builds the view model for the node in params.getCurrentParseModel().
   */
  NavigatorViewModel createNavigatorViewModel(ViewModelCreatorParameters params) throws ScriptException;
}
