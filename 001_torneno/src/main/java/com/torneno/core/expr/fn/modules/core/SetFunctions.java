/*
 * Registers set operations, one instance per name. Union alone is bound to four names, so union,
 * unique, distinct and removeduplicates all run the same class.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.set.Contains;
import com.torneno.core.expr.fn.set.Difference;
import com.torneno.core.expr.fn.set.In;
import com.torneno.core.expr.fn.set.Intersection;
import com.torneno.core.expr.fn.set.IsUnique;
import com.torneno.core.expr.fn.set.SymmetricDifference;
import com.torneno.core.expr.fn.set.Union;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the set functions.
 */
public class SetFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("contains", new Contains());
    repository.register("difference", new Difference());
    repository.register("in", new In());
    repository.register("intersection", new Intersection());
    repository.register("symmetricdifference", new SymmetricDifference());
    repository.register("union", new Union());
    // unique, distinct and removeduplicates reuse Union, while the uniqueness test is the separate
    // IsUnique class below. Any change to Union therefore also changes these three names.
    repository.register("unique", new Union());
    repository.register("distinct", new Union());
    repository.register("removeduplicates", new Union());
    repository.register("isUnique_appian_internal", new IsUnique());
  }
}
