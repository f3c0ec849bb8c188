/*
 * Function repository that hands the portable function evaluator to GenericFunctionRepository and
 * adds no behavior of its own.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.expr.PortableFunctionEvaluator;
import com.torneno.core.expr.tree.GenericFunctionRepository;

public class PortablePluginReplacementFunctionRepository extends GenericFunctionRepository {
  public PortablePluginReplacementFunctionRepository(PortableFunctionEvaluator portableFunctionEvaluator) {
    super(portableFunctionEvaluator);
  }
}
