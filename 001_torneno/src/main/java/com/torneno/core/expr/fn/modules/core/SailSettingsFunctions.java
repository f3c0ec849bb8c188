/*
 * Registers two internal settings functions, IsRtl and VirusScanningFeatureEnabledFunction, both
 * from the top-level fn package, each under a single literal name.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.IsRtl;
import com.torneno.core.expr.fn.VirusScanningFeatureEnabledFunction;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that read the settings an interface is evaluated with.
 */
public class SailSettingsFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // The isRtl key keeps its mixed case, unlike the all-lower-case virus-scanning key.
    repository.register("isRtl_appian_internal", new IsRtl());
    repository.register("virusscanningfeatureenabled_appian_internal", new VirusScanningFeatureEnabledFunction());
  }
}
