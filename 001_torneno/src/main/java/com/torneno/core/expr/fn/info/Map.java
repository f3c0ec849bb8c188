/*
 * Builds an immutable map value from keyword arguments, using the keywords as keys and the
 * argument values as values. Evaluation goes only through eval0 or the literal path; the plain
 * eval entry point throws.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.LiteralFunction;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

import java.util.Set;

/**
 * Creates a map from keywords and values.
 *
 */
public class Map extends PublicFunction implements LiteralFunction {
  public static final String FN_NAME = "map";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  public static final Id FN_ALTERNATIVE_ID = new Id(Domain.DEFAULT, FN_NAME);

  /**
   * Used when no keywords are supplied.
   */
  private static final String[] NO_KEYWORDS = new String[0];

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  /**
   * Dynamic keywords are accepted, so any keyword names, not a fixed list, become the map's keys.
   */
  @Override
  public boolean supportsDynamicKeywords() {
    return true;
  }

  /**
   * Evaluates as a literal while recording body reevaluation metrics.
   */
  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value,
      AppianScriptContext context) throws ScriptException {
    // The BODY metric starts before the map is built and stops in finally, so it stops even when
    // construction throws.
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment()
        .getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    try {
      return evalAsLiteral(evalPath, keywords, value, context);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  @Override
  public Value evalAsLiteral(EvalPath evalPath, String[] keywords, Value[] value,
      AppianScriptContext context) {
    // A call with no keywords gets an empty key array, so the dictionary never receives null keys.
    if (keywords == null) {
      keywords = NO_KEYWORDS;
    }
    return Type.MAP.valueOf(new ImmutableDictionary(keywords, value));
  }

  /**
   * See {@link #evalAsLiteral(EvalPath, String[], Value[], AppianScriptContext)}.
   */
  @Override
  public Value eval(EvalPath path, Value[] args, AppianScriptContext asc) {
    // Keyworded evaluation is required; this entry point always throws.
    throw new UnsupportedOperationException("Eval should never be called on " + FN_ID);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
