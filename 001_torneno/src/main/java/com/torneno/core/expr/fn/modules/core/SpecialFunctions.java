/*
 * Registers special functions as factories rather than as ready instances. It first lets Parse add
 * its own set to the repository. It then adds four more, each keyed by an FN_ID constant and given
 * the factory returned by that class's getSpecialFactory.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.Parse;
import com.torneno.core.expr.fn.AsSystemFunction;
import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.InternalProbeFunction;
import com.torneno.core.expr.fn.monitoring.NoOpChartFieldMonitoringFunction;
import com.torneno.core.expr.fn.monitoring.NoOpGridFieldMonitoringFunction;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the special functions, whose arguments are evaluated by the function itself, as the
 * parser knows them.
 */
public class SpecialFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Parse.registerSpecialFunctions receives the same repository and runs before the four calls
    // below. Those calls use registerSpecialFunction rather than register, so each stores a
    // factory instead of a built object.
    Parse.registerSpecialFunctions(repository);
    repository.registerSpecialFunction(AsSystemFunction.FN_ID, AsSystemFunction.getSpecialFactory());
    repository.registerSpecialFunction(InternalProbeFunction.FN_ID, InternalProbeFunction.getSpecialFactory());
    repository.registerSpecialFunction(NoOpChartFieldMonitoringFunction.FN_ID, NoOpChartFieldMonitoringFunction.getSpecialFactory());
    repository.registerSpecialFunction(NoOpGridFieldMonitoringFunction.FN_ID, NoOpGridFieldMonitoringFunction.getSpecialFactory());
  }
}
