/*
 * Implements the load expression function as a let-style special function whose variable bindings
 * are written through LoadAssignment. The factory from getSpecialFactory creates instances and
 * reports them as let functions. Evaluation wraps the shared let evaluation in LOAD reevaluation
 * timing. getLoadStorageInfo adds load-specific checks before delegating to the parent.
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
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Set;

public final class Load extends AbstractLetFunction {
  public static final String FN_NAME = "load";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  /**
   * Capitalises only the first character, giving "Load", which getFunctionName returns when an
   * initial uppercase is requested.
   */
  public static final String NAME_PROPER = Character.toUpperCase(FN_NAME.charAt(0)) + FN_NAME.substring(1);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new Load(source, id, args);
      }

      @Override public SpecialFunction newInstance() {
        return new Load();
      }

      @Override public boolean isLetFunction() {
        return true;
      }
    };
  }

  /**
   * The no-argument form uses an empty Args named after the function, with no lexical path and no
   * lexical context.
   */
  public Load() {
    this(null, null, new TokenText(Load.FN_NAME), Load.FN_ID, Args.newInstance(Load.FN_NAME));
  }

  public Load(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Load(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected Load(Load copy, Type castType) {
    super(copy, castType);
  }

  private Load(Load copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Load withChildren(Tree[] body) {
    return new Load(this, body);
  }

  /**
   * Returns this when the cast type is unchanged, which avoids a copy. Otherwise it copies the
   * node with the new cast.
   */
  @Override
  public Load withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    } else {
      return new Load(this, castType);
    }
  }

  /**
   * Rebuilds the node from source, id and args with the new lexical path and context, so the body
   * comes from args again rather than from this node's children.
   */
  @Override
  protected Load defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Load(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * The timer is stopped in finally, so a ScriptException or runtime error from eval00 still ends
   * the LOAD measurement started just before it.
   */
  @Override
  public final Value eval0(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) throws ScriptException {
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.LOAD);
    try {
      return super.eval00(evalPath, context, body);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.LOAD);
    }
  }

  /**
   * When there are keyword variables and the path has no load storage yet, evaluation fails if it
   * is inside a looping function or if load variables are not allowed in this context. With no
   * keywords, or with storage already present, both checks are skipped.
   */
  @Override
  public LoadStorageInfo getLoadStorageInfo(EvalPath evalPath, Id[] keywordIds, AppianScriptContext context) {
    if (keywordIds.length > 0 && !evalPath.hasLoadStorage()) {
      evalPath.assertNotInsideLoopingFunction(ErrorCode.LOAD_VARIABLE_INSIDE_LOOPING_FUNCTION);
      assertLoadVariablesAllowed(context);
    }
    return super.getLoadStorageInfo(evalPath, keywordIds, context);
  }

  @Override
  public String getFunctionName(boolean initialUppercase) {
    return initialUppercase ? Load.NAME_PROPER : Load.FN_NAME;
  }

  @Override
  protected SplitPointConfig getSplitPointConfig(EvalPath splitPointEvalPath, AppianScriptContext scriptContext, AbstractLetAssignment[] letAssignments, EvalPath[] childEvalPaths) {
    return super.getSplitPointConfig(splitPointEvalPath, scriptContext, letAssignments, childEvalPaths);
  }

  /**
   * Every binding of this function becomes a LoadAssignment, which decides whether to reuse a
   * stored value or evaluate the initializer.
   */
  @Override
  protected AbstractLetAssignment generateLet(EvalPath evalPath, AppianScriptContext newLetContext, ExpressionRuntimeException.SpanProvider spanProvider, AppianScriptContext letFunctionContext, LoadStorageInfo loadStorageInfo, ContextReference managedStorageRef, AppianScriptContext previousLetContext, Id id, Tree parseTree, int bindingPosition, boolean useNullInitializer, PlaceholderFuture<Value> placeholderFuture, MemoryWeightTracker memoryWeightTracker, String parseId) {
    return new LoadAssignment(evalPath, newLetContext, spanProvider, letFunctionContext, loadStorageInfo, managedStorageRef, previousLetContext, id, parseTree, bindingPosition, useNullInitializer, placeholderFuture, memoryWeightTracker);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
