/*
 * Registers six designer functions, each as a new no-argument instance. Five take their names from
 * the FN_ID constant of their class, and only the UUID generator uses a literal name. The counter
 * functions come in a plain form and a contextual form, each for clearing and for incrementing.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.designer.ClearContextualCounter;
import com.torneno.core.expr.fn.designer.ClearCounter;
import com.torneno.core.expr.fn.designer.GenerateUuidFunction;
import com.torneno.core.expr.fn.designer.IncrementContextualCounter;
import com.torneno.core.expr.fn.designer.IncrementCounter;
import com.torneno.core.expr.fn.designer.RuleInputDesignObjectTypeIdsConstant;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions the interface designer uses.
 */
public class SailDesignerFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Clearing and incrementing are registered as separate objects, and nothing here links a
    // counter function to its pair.
    repository.register(ClearCounter.FN_ID, new ClearCounter());
    repository.register(ClearContextualCounter.FN_ID, new ClearContextualCounter());
    // The only name in this module given as a literal.
    repository.register("generateuuid_appian_internal", new GenerateUuidFunction());
    repository.register(IncrementCounter.FN_ID, new IncrementCounter());
    repository.register(IncrementContextualCounter.FN_ID, new IncrementContextualCounter());
    repository.register(RuleInputDesignObjectTypeIdsConstant.FN_ID, new RuleInputDesignObjectTypeIdsConstant());
  }
}
