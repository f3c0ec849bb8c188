/*
 * Builds a uniform function around a single type t and its list type, passing both types twice to
 * the superclass. evalScalar and evalList return their input as is. By default it is offered only
 * in the LOW_CODE_PLATFORM environment, unless a constructor supplies another set.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicUniformFunction;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

public class Caster extends PublicUniformFunction {
  /**
   * Immutable default that a constructor may replace.
   */
  private Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes = Sets
      .immutableEnumSet(EnumSet.of(EvaluationEnvironmentType.LOW_CODE_PLATFORM));

  public Caster(final Type t) {
    // The list type is taken from t.listOf().
    this(t, t.listOf());
  }

  public Caster(final Type t, final Set<EvaluationEnvironmentType> supportedEvaluationEnvironments) {
    // Runs the single-type constructor first, then replaces the default environment set with the
    // set passed in.
    this(t);
    this.supportedEvaluationEnvironmentTypes = supportedEvaluationEnvironments;
  }

  public Caster(final Type t, final Type listType) {
    super(false, t, listType, t, listType);
  }

  @Override
  public Value evalScalar(final Value scalarV, final AppianScriptContext context, final UniformFunctionParameters args) {
    // The scalar input is handed back unchanged.
    return scalarV;
  }

  @Override
  public Value evalList(final Value listV, final AppianScriptContext context, final UniformFunctionParameters args) {
    return listV;
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return supportedEvaluationEnvironmentTypes;
  }
}
