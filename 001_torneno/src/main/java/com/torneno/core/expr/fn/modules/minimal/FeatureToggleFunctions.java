/*
 * Registers two internal functions, one for feature toggles and one for the SAIL configuration.
 * Their classes come from the com.torneno.core.expr package rather than the fn package.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.GetFeatureToggleAppianInternal;
import com.torneno.core.expr.GetSailConfigurationAppianInternal;
import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that read feature toggles and the SAIL configuration.
 */
public class FeatureToggleFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Both instances are built with no arguments, so nothing configured in this module reaches
    // them.
    repository.register("getfeaturetoggle_appian_internal", new GetFeatureToggleAppianInternal());
    repository.register("getsailconfiguration_appian_internal", new GetSailConfigurationAppianInternal());
  }
}
