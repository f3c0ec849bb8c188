/*
 * Adds four functions to a function repository, each backed by an implementation built for a
 * minimal environment and created new on each call. The repetition function is registered under
 * the name its class declares; the other three are registered under literal names.
 */
package com.torneno.core.expr.fn.modules;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.modules.minimal.RepeatExpressionMinimal;
import com.torneno.core.expr.fn.text.EqualsEffectiveComponentLabelAppianInternalMinimal;
import com.torneno.core.expr.fn.text.GetEffectiveComponentLabelAppianInternalMinimal;
import com.torneno.core.expr.fn.text.ResourceAppianInternalMinimal;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that only a minimal environment, with no server behind it, provides in
 * this form.
 */
public class MinimalOnlyFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Takes the name from the class, so a rename there carries over here; the three names below
    // are spelled out and must be changed by hand.
    repository.register(RepeatExpressionMinimal.FN_NAME, new RepeatExpressionMinimal());
    repository.register("resource_appian_internal", new ResourceAppianInternalMinimal());
    repository.register("getEffectiveComponentLabel_appian_internal", new GetEffectiveComponentLabelAppianInternalMinimal());
    repository.register("equalsEffectiveComponentLabel_appian_internal", new EqualsEffectiveComponentLabelAppianInternalMinimal());
  }
}
