/*
 * Registers looping and higher-order functions, every one through the three-argument register with
 * false as the last argument. This sets the module apart from most others here, where the
 * two-argument form is the rule. An entry added without false would differ from the rest of the
 * module.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.looping.All;
import com.torneno.core.expr.fn.looping.Any;
import com.torneno.core.expr.fn.looping.Apply;
import com.torneno.core.expr.fn.looping.ApplyWithCustomIdentifiers;
import com.torneno.core.expr.fn.looping.ApplyWithCustomIdentifiersAndResourceHints;
import com.torneno.core.expr.fn.looping.Filter;
import com.torneno.core.expr.fn.looping.HofPStateFunction;
import com.torneno.core.expr.fn.looping.Merge;
import com.torneno.core.expr.fn.looping.None;
import com.torneno.core.expr.fn.looping.Reduce;
import com.torneno.core.expr.fn.looping.Reject;
import com.torneno.core.expr.fn.looping.Return;
import com.torneno.core.expr.fn.looping.forEach.LoopingIdentifiers;
import com.torneno.core.expr.fn.looping.forEach.UpdateIdentifiersMap;
import com.torneno.core.expr.fn.vector.Flatten;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the looping functions. They are available in Java contexts only.
 */
public class LoopingFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    // Each of the fifteen classes is registered exactly once under one name, so the name list and
    // the class list match one to one.
    repository.register("all", new All(), false);
    repository.register("any", new Any(), false);
    repository.register("apply", new Apply(), false);
    // applyWithCustomIdentifiers keeps mixed case in its key, unlike the all-lower-case names
    // around it.
    repository.register("applyWithCustomIdentifiers", new ApplyWithCustomIdentifiers(), false);
    repository.register("filter", new Filter(), false);
    repository.register("none", new None(), false);
    repository.register("reduce", new Reduce(), false);
    repository.register("reject", new Reject(), false);
    repository.register("merge", new Merge(), false);
    // Flatten comes from the vector package, but it is registered here with the looping set and
    // the same false flag.
    repository.register(Flatten.FN_ID, new Flatten(), false);
    repository.register("loopingIdentifiers_appian_internal", new LoopingIdentifiers(), false);
    repository.register("updateIdentifiersMap_appian_internal", new UpdateIdentifiersMap(), false);
    repository.register(ApplyWithCustomIdentifiersAndResourceHints.FN_ID, new ApplyWithCustomIdentifiersAndResourceHints(), false);
    repository.register(HofPStateFunction.FN_ID, new HofPStateFunction(), false);
    // Return, like Flatten and the three entries just above, takes its key from an FN_ID constant.
    repository.register(Return.FN_ID, new Return(), false);
  }
}
