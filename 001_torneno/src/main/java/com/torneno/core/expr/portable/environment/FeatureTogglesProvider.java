package com.torneno.core.expr.portable.environment;

import com.torneno.core.configuration.FeatureToggles;

/**
 * Gives the full set of feature toggles, the evaluator's and the rest of the product's.
 */
public interface FeatureTogglesProvider extends EvaluatorFeatureTogglesProvider {
  @Override
  FeatureToggles getFeatureToggles();
}
