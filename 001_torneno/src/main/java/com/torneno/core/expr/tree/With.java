/*
 * Binds named values and evaluates a body in a let-style scope, with each binding produced as a
 * WithAssignment. The inherited eval00 does the binding and evaluation. This class wraps that call
 * in reevaluation metrics under the WITH kind, supplies the assignment objects and reports no load
 * storage info. Copies for new children, a new cast type or a captured lexical scope are built
 * through the copy and private constructors, and the current instance is returned unchanged when
 * the cast type already matches.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SplitPointConfig;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;

import java.util.Set;

public final class With extends AbstractLetFunction {

  public static final String FN_NAME = "with";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  /**
   * Capitalizes only the first character, giving "With" as the display form that getFunctionName
   * returns.
   */
  public static final String NAME_PROPER = Character.toUpperCase(FN_NAME.charAt(0)) + FN_NAME.substring(1);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new With();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new With(source, id, args);
      }

      @Override
      public boolean isLetFunction() {
        return true;
      }
    };
  }

  public With() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public With(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  /**
   * Private so that only defer0 attaches a lexical path and context; the public constructors pass
   * null for both.
   */
  private With(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected With(With copy, final Type castType) {
    super(copy, castType);
  }

  private With(With copy, final Tree[] body) {
    super(copy, body);
  }

  @Override
  public With withChildren(final Tree[] body) {
    return new With(this, body);
  }

  @Override
  public With withCastType(final Type castType) {
    if (this.sameCastType(castType)) {
      return this;
    }
    return new With(this, castType);
  }

  @Override
  protected With defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new With(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body)
      throws ScriptException {

    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    // Start and stop bracket the whole evaluation. The finally block makes stop run even when
    // eval00 throws, so the WITH metric is never left open.
    reevaluationMetrics.start(ReevaluationMetrics.Kind.WITH);
    try {
      return eval00(evalPath, context, body);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.WITH);
    }
  }

  @Override
  public final String getFunctionName(final boolean initialUppercase) {
    return initialUppercase ? NAME_PROPER : FN_NAME;
  }

  @Override
  protected SplitPointConfig getSplitPointConfig(
      EvalPath splitPointEvalPath,
      AppianScriptContext scriptContext,
      AbstractLetAssignment[] letAssignments, EvalPath[] childEvalPaths) {
    // Keeps the parent's split point choice unchanged, unlike WithSingleThreaded, which forces a
    // serial one.
    return super.getSplitPointConfig(splitPointEvalPath, scriptContext, letAssignments, childEvalPaths);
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
    // The load storage info and parse id are not passed on. Each binding gets a WithAssignment
    // that is handed both the previous and the new binding contexts.
    return new WithAssignment(evalPath, newLetContext, spanProvider, lastLetContext, managedStorageRef,
        previousLetContext, id, parseTree, bindingPosition, useNullInitializer,
        placeholderFuture, memoryWeightTracker);
  }

  @Override
  protected LoadStorageInfo getLoadStorageInfo(
      final EvalPath evalPath,
      final Id[] keywordIds,
      final AppianScriptContext context) {
    // Returns null on every call; generateLet does not read this value anyway.
    return null;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // Allows this function in every evaluation environment type that SUPPORTED_EVERYWHERE lists.
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
