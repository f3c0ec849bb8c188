/*
 * Registers two text functions from the text package, resource and an internal bundle variant,
 * each under one literal name with its own new instance.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.text.Resource;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that read localized text from resource bundles.
 */
public class ResourceFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("resource", new Resource());
    repository.register("resourceFromBundle_appian_internal", new ResourceFromBundleAppianInternal());
  }
}
