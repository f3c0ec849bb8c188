/*
 * Registers three internal functions under fixed camel-case names, each as a fresh no-argument
 * instance with no shared state.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.GetClientFeaturesAppianInternal;
import com.torneno.core.expr.fn.GetUserAgentAppianInternal;
import com.torneno.core.expr.fn.IsSailEvaluation;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that report the features of the client and the evaluation.
 */
public class FeatureFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("getClientFeatures_appian_internal", new GetClientFeaturesAppianInternal());
    repository.register("getUserAgent_appian_internal", new GetUserAgentAppianInternal());
    // The registered name carries the internal suffix even though the class name does not.
    repository.register("isSailEvaluation_appian_internal", new IsSailEvaluation());
  }
}
