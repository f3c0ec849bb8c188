/*
 * Registers the timer scheduling function and the page width check, each under the FN_ID its own
 * class declares rather than a literal name, so the ids are defined in one place.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.async.IsPageWidth_internal;
import com.torneno.core.expr.fn.async.WithSchedulableTimers;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that schedule timers and work on their results.
 */
public class AsyncFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register(WithSchedulableTimers.FN_ID, new WithSchedulableTimers());
    repository.register(IsPageWidth_internal.FN_ID, new IsPageWidth_internal());
  }
}
