package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.keys.InstanceProperties;
import com.torneno.core.expr.fn.keys.Keys;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that list the keys and properties of a value.
 */
public class KeysFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("keys_appian_internal", new Keys());
    repository.register("iprops_appian_internal", new InstanceProperties());
  }
}
