/*
 * Registers test assertion functions, diagnostic functions and the opaque process-model function.
 * The module's only state is a PortableOpaqueUrlBuilder given to the constructor, and it is passed
 * only to OpaqueProcessModel. Every other function is built with no arguments. Names come from
 * each class's FN_ID or ID constant, except for the assertion and normalization functions, which
 * use string literals.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.expr.GetFunctionUsage;
import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.GetEvalState;
import com.torneno.core.expr.fn.MockWithBindingsMemoryWeightFunction;
import com.torneno.core.expr.fn.TriggerIllegalStates;
import com.torneno.core.expr.fn.monitoring.NoOpLogProductMetricOnLoadFunction;
import com.torneno.core.expr.fn.test.AppianAssertEquals;
import com.torneno.core.expr.fn.test.AppianAssertFalse;
import com.torneno.core.expr.fn.test.AppianAssertNotEquals;
import com.torneno.core.expr.fn.test.AppianAssertTrue;
import com.torneno.core.expr.fn.test.NormalizeUiExpression;
import com.torneno.core.expr.fn.url.OpaqueProcessModel;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the internal functions used by tests and by the opaque URLs.
 */
public class InternalFunctions implements FunctionModule {

  /**
   * Held only so it can be handed to OpaqueProcessModel at registration.
   */
  private final PortableOpaqueUrlBuilder opaqueUrlBuilder;

  public InternalFunctions(PortableOpaqueUrlBuilder opaqueUrlBuilder) {
    this.opaqueUrlBuilder = opaqueUrlBuilder;
  }

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register(MockWithBindingsMemoryWeightFunction.FN_ID, new MockWithBindingsMemoryWeightFunction());
    repository.register(GetFunctionUsage.FN_ID, new GetFunctionUsage());
    repository.register(GetEvalState.FN_ID, new GetEvalState());
    repository.register(TriggerIllegalStates.FN_ID, new TriggerIllegalStates());
    // This class exposes its name as ID, where the functions above use FN_ID.
    repository.register(OpaqueProcessModel.ID, new OpaqueProcessModel(opaqueUrlBuilder));
    repository.register(NoOpLogProductMetricOnLoadFunction.FN_ID, new NoOpLogProductMetricOnLoadFunction());
    // These names are registered exactly as written, in camel case and without the internal
    // suffix.
    repository.register("assertEquals", new AppianAssertEquals());
    repository.register("assertNotEquals", new AppianAssertNotEquals());
    repository.register("assertTrue", new AppianAssertTrue());
    repository.register("assertFalse", new AppianAssertFalse());
    repository.register("normalizeUiExpression", new NormalizeUiExpression());
  }
}
