/*
 * Registers two internal functions whose classes live in the type.enums package rather than under
 * expr.fn. Each has a single literal name and a new instance.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.tree.GenericFunctionRepository;
import com.torneno.core.type.enums.GetEnumValuesAppianInternal;
import com.torneno.core.type.enums.IsEnumTypeAppianInternal;

/**
 * Registers the functions on enumerated types.
 */
public class EnumFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("isenumtype_appian_internal", new IsEnumTypeAppianInternal());
    repository.register("getenumvalues_appian_internal", new GetEnumValuesAppianInternal());
  }
}
