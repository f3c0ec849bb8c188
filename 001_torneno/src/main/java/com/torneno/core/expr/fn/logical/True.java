/*
 * Script literal true, mirroring the false literal. Every evaluation path and structure analysis
 * disregard their arguments and yield the shared Value.TRUE constant. It resolves through both the
 * function-domain id and the default-domain id of the same name, and it is supported in every
 * evaluation environment.
 */
package com.torneno.core.expr.fn.logical;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.LiteralFunction;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;

import java.util.Set;

/**
 * Implements logical true.
 *
 */
public class True extends PublicFunction implements LiteralFunction {

  public static final String FN_NAME = "true";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  /**
   * This alternative id makes the plain name true resolve in the default domain too.
   */
  public static final Id FN_ALTERNATIVE_ID = new Id(Domain.DEFAULT, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] v, AppianScriptContext c) {
    return Value.TRUE;
  }

  @Override
  public Value evalAsLiteral(final EvalPath evalPath, final String[] v, final Value[] p, final AppianScriptContext c) {
    return Value.TRUE;
  }

  @Override
  public Structure analyze(final StructureBindings b, final String[] v,  Structure... p) {
    return new StructureValue(Value.TRUE);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
