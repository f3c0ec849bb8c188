/*
 * Registers five functions that discover variable bindings in general, in domains, in scope and
 * from deferred inputs. Four take their names from their class's FN_ID, and only
 * DiscoverVariableBindings gets a literal name. Each is a fresh no-argument instance.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.variablebindings.DiscoverVariableBindings;
import com.torneno.core.expr.fn.variablebindings.DiscoverVariableBindingsInDomains;
import com.torneno.core.expr.fn.variablebindings.GetAvailableBindingsFromDeferredInput;
import com.torneno.core.expr.fn.variablebindings.GetIdFromDeferredInput;
import com.torneno.core.expr.fn.variablebindings.GetVariableBindingsInScope;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that discover variable bindings.
 */
public class VariableBindingsFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Registered under a literal name, unlike the four below, which use FN_ID constants.
    repository.register("discovervariablebindings_appian_internal", new DiscoverVariableBindings());
    repository.register(DiscoverVariableBindingsInDomains.FN_ID, new DiscoverVariableBindingsInDomains());
    repository.register(GetAvailableBindingsFromDeferredInput.FN_ID, new GetAvailableBindingsFromDeferredInput());
    repository.register(GetIdFromDeferredInput.FN_ID, new GetIdFromDeferredInput());
    repository.register(GetVariableBindingsInScope.FN_ID, new GetVariableBindingsInScope());
  }
}
