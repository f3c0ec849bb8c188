/*
 * Turns view model creator parameters into a result of type R, possibly throwing ScriptException.
 */
package com.torneno.core.expr.server.fn.viewmodel;

import com.torneno.core.expr.exceptions.ScriptException;

public interface ViewModelDispatcher<R> {
  R dispatch(ViewModelCreatorParameters viewModelCreatorParameters) throws ScriptException;
}
