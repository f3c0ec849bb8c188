/*
 * A let-style function that behaves like With: it binds values through WithAssignment and reports
 * WITH reevaluation metrics, but it always returns a serial split point config. Its eval0 brackets
 * the inherited eval00 with metric start and stop. Its generateLet builds one WithAssignment per
 * binding and ignores the load storage info and parse id. Copies for new children, a new cast type
 * or a captured lexical scope come from its own constructors.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SplitPointConfig;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

public final class WithSingleThreaded extends AbstractLetFunction {

  public static final String FN_NAME = "withsinglethreaded_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  /**
   * Upper-cases only the first character of the function name for the display form; the rest stays
   * as written.
   */
  public static final String NAME_PROPER = Character.toUpperCase(FN_NAME.charAt(0)) + FN_NAME.substring(1);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new WithSingleThreaded();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new WithSingleThreaded(source, id, args);
      }

      @Override
      public boolean isLetFunction() {
        return true;
      }
    };
  }

  public WithSingleThreaded() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public WithSingleThreaded(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  /**
   * Only defer0 attaches a lexical path and context; the public constructors leave both null.
   */
  private WithSingleThreaded(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected WithSingleThreaded(WithSingleThreaded copy, final Type castType) {
    super(copy, castType);
  }

  private WithSingleThreaded(WithSingleThreaded copy, final Tree[] body) {
    super(copy, body);
  }

  @Override
  public WithSingleThreaded withChildren(final Tree[] body) {
    return new WithSingleThreaded(this, body);
  }

  @Override
  public WithSingleThreaded withCastType(final Type castType) {
    // Returns this instance when the cast type is unchanged instead of making a copy.
    if (this.sameCastType(castType)) {
      return this;
    }
    return new WithSingleThreaded(this, castType);
  }

  @Override
  protected WithSingleThreaded defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new WithSingleThreaded(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) throws ScriptException {

    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    // Uses the same WITH metric kind as With, so timings of both functions are recorded under one
    // kind.
    reevaluationMetrics.start(ReevaluationMetrics.Kind.WITH);
    try {
      return eval00(evalPath, context, body);
    } finally {
      // Runs in finally so that the metric is stopped even when eval00 throws.
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.WITH);
    }
  }

  @Override
  public final String getFunctionName(final boolean initialUppercase) {
    // Picks the capitalized display name when the caller asks for an initial uppercase letter.
    return initialUppercase ? NAME_PROPER : FN_NAME;
  }

  @Override
  protected AbstractLetAssignment generateLet(
      final EvalPath evalPath,
      final AppianScriptContext newLetContext,
      final ExpressionRuntimeException.SpanProvider spanProvider,
      final AppianScriptContext lastLetContext,
      final LoadStorageInfo loadStorageInfo,
      final ContextReference managedStorageRef,
      AppianScriptContext previousLetContext,
      final Id id, final Tree parseTree,
      final int bindingPosition,
      final boolean useNullInitializer,
      final PlaceholderFuture<Value> placeholderFuture,
      final MemoryWeightTracker memoryWeightTracker,
      final String parseId) {
    // Uses the same assignment type as With, so each binding is computed the same way; only the
    // split point config differs.
    return new WithAssignment(evalPath, newLetContext, spanProvider, lastLetContext, managedStorageRef,
        previousLetContext, id, parseTree, bindingPosition, useNullInitializer,
        placeholderFuture, memoryWeightTracker);
  }

  @Override
  protected SplitPointConfig getSplitPointConfig(
      EvalPath splitPointEvalPath,
      AppianScriptContext scriptContext,
      AbstractLetAssignment[] letAssignments,
      EvalPath[] childEvalPaths) {
    // Ignores every argument and always returns SERIAL, whereas With defers to the parent's
    // choice.
    return SplitPointConfig.SERIAL;
  }
}
