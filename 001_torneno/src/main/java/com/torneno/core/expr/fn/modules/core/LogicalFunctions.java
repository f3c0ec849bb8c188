/*
 * Binds the names false, not and true to the classes False, Not and True, creating one instance
 * per name.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.logical.False;
import com.torneno.core.expr.fn.logical.Not;
import com.torneno.core.expr.fn.logical.True;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the logical functions.
 */
public class LogicalFunctions implements FunctionModule {

  /**
   * No aliases are defined, so these three names are the only ones this module adds.
   */
  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("false", new False());
    repository.register("not", new Not());
    repository.register("true", new True());
  }
}
