package com.torneno.core.expr.portable.environment;

import com.torneno.core.configuration.EvaluatorFeatureToggles;

/**
 * Gives the feature toggles the evaluator reads; asked on every use, so a change of the toggles is
 * seen at once.
 */
public interface EvaluatorFeatureTogglesProvider {
  EvaluatorFeatureToggles getFeatureToggles();
}
