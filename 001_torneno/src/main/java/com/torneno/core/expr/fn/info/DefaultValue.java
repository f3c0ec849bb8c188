/*
 * Returns the first argument that is neither null nor an empty list, or the last argument when
 * none qualifies. Arguments may be positional or named value and default. Named ones are reordered
 * first, so the single value comes first and each default follows in call order. eval0 evaluates
 * the argument trees lazily, stopping at the first usable result and recording reevaluation
 * metrics around the call and each non-literal argument. eval works on values already computed.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.SupportsProjection;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Returns the first parameter that is neither null nor an empty list, or else the last one.
 *
 * This function works a bit differently then normal SpecialFunctions in that the
 * child Trees are evaluated lazily, only when needed, as they are considered in order.
 */
public final class DefaultValue extends PublicSpecialFunction implements SupportsProjection {

  public static final String FN_NAME = "defaultValue";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Keyword names are compared case-insensitively in reorderKeywords and are also used as labels
   * for per-parameter metrics.
   */
  private static final String VALUE_KEYWORD = "value";

  private static final String DEFAULT_KEYWORD = "default";

  private static final int MIN_PARAMS = 2;

  /**
   * There is no upper bound, so any number of fallback arguments after the first is allowed.
   */
  private static final int MAX_PARAMS = Integer.MAX_VALUE;

  /**
   * Factory for creating instances from outside the class, since every constructor is private.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new DefaultValue();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new DefaultValue(null, null, source, id, args);
      }
    };
  }

  private DefaultValue() {
    this(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName()));
  }

  private DefaultValue(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  private DefaultValue(SpecialFunction copy, Type castType) {
    super(copy, castType);
  }

  private DefaultValue(DefaultValue copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public DefaultValue withChildren(Tree[] body) {
    return new DefaultValue(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Reuses this instance when the cast type is unchanged, which avoids a copy.
    if (sameCastType(castType)) {
      return this;
    } else {
      return new DefaultValue(this, castType);
    }
  }

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public boolean supportsDuplicateKeywords() {
    // Duplicate keywords must be accepted here so that several default arguments can be passed; a
    // second value keyword is rejected later in reorderKeywords.
    return true;
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    Value[] reorderedBody;
    try {
      ParameterCountException.checkBackwardsCompatible(body, MIN_PARAMS, MAX_PARAMS);
      reorderedBody = reorderKeywords(body);
    } catch (ExpressionRuntimeException e) {
      throw addFunctionContext(e);
    }
    // Returns the first usable value in order; for example, values [null, {}, 3, 4] give 3.
    for (Value value : reorderedBody) {
      if (isNotNullAndNotEmpty(value)) {
        return value;
      }
    }
    // No argument qualified, so the last one is returned as is, even if it is null or empty.
    return reorderedBody[reorderedBody.length - 1];
  }

  @Override
  @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT", justification = "reevaluationMetrics.stop does have a side effect")
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // Metrics are started before evaluation and stopped in finally, so start and stop stay paired
    // even when an argument throws.
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
    try {
      return evalInner(evalPath, context, body, reevaluationMetrics);
    } catch (ExpressionRuntimeException e) {
      throw addFunctionContext(e);
    } catch (Exception e) {
      throw addFunctionContext(new ExpressionRuntimeException(e));
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
    }
  }

  private Value evalInner(EvalPath evalPath, AppianScriptContext context, Tree[] body, ReevaluationMetrics reevaluationMetrics) throws ScriptException {
    ParameterCountException.checkBackwardsCompatible(body, MIN_PARAMS, MAX_PARAMS);
    Tree[] reorderedBody = reorderKeywords(body);

    Value result = Type.NULL.nullValue();
    // An argument is evaluated only when every earlier one was null or an empty list, so later
    // arguments are never run once a value is found. When nothing qualifies, the last evaluated
    // result is returned.
    for (int i = 0; i < reorderedBody.length; i++) {
      result = evalParam(evalPath, context, reorderedBody, i, reevaluationMetrics);
      if (isNotNullAndNotEmpty(result)) {
        return result;
      }
    }
    return result;
  }

  @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT", justification = "reevaluationMetrics.stopParam does have a side effect")
  private Value evalParam(EvalPath evalPath, AppianScriptContext context, Tree[] body, int i, ReevaluationMetrics reevaluationMetrics) throws ScriptException {
    Tree param = body[i];
    boolean isLiteral = param.isLiteral();
    // The metrics label is value for the first reordered argument and default for every later one;
    // literal arguments are not timed at all.
    String keyword = i == 0 ? VALUE_KEYWORD : DEFAULT_KEYWORD;
    if (!isLiteral) {
      reevaluationMetrics.startParam(i, keyword);
    }
    try {
      // Each argument gets its own evaluation path, extended by its position, and the result is
      // dereferenced before the null and empty test.
      return param.eval(evalPath.addPosition(i), context).dereference();
    } finally {
      if (!isLiteral) {
        reevaluationMetrics.stopParam(i, keyword);
      }
    }
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Builds a fresh instance bound to the lexical path and context, from this one's source, id
    // and args.
    return new DefaultValue(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }

  @Override
  protected Tree[] reorderKeywords(Tree[] body) throws ScriptException {
    return reorderKeywords(body, Tree.class);
  }

  private Value[] reorderKeywords(Value[] body) {
    return reorderKeywords(body, Value.class);
  }

  private <T> T[] reorderKeywords(T[] body, Class<T> clazz) {
    String[] actualKeywords = getKeywords();
    if (actualKeywords == null) {
      return body;
    }

    boolean hasValueKeyword = false;
    boolean hasDefaultKeyword = false;
    List<T> reorderedBody = new ArrayList<>(body.length);
    // Example: keywords [default, value] with arguments [5, x] give [x, 5], because default
    // appends 5 and value then inserts x at index 0. Arguments under any other keyword are
    // dropped.
    for (int i = 0; i < actualKeywords.length; i++) {
      String keyword = actualKeywords[i];
      if (VALUE_KEYWORD.equalsIgnoreCase(keyword)) {
        if (hasValueKeyword) {
          throw new ExpressionRuntimeException(ErrorCode.DEFAULT_VALUE_DUPLICATE_VALUE_PARAMETERS);
        }
        hasValueKeyword = true;
        reorderedBody.add(0, body[i]);
      } else if (DEFAULT_KEYWORD.equalsIgnoreCase(keyword)) {
        hasDefaultKeyword = true;
        reorderedBody.add(body[i]);
      }
    }
    // Once keywords are used, both a value keyword and at least one default keyword are required.
    if (!hasValueKeyword) {
      throw new ExpressionRuntimeException(ErrorCode.DEFAULT_VALUE_NO_VALUE_PARAMETER);
    }
    if (!hasDefaultKeyword) {
      throw new ExpressionRuntimeException(ErrorCode.DEFAULT_VALUE_NO_DEFAULT_PARAMETER);
    }

    // Array.newInstance with the class token creates a typed array, which a generic T[] cannot be
    // created as directly.
    T[] reorderedBodyArray = (T[]) Array.newInstance(clazz, reorderedBody.size());
    for (int i = 0; i < reorderedBody.size(); i++) {
      reorderedBodyArray[i] = reorderedBody.get(i);
    }
    return reorderedBodyArray;
  }

  private boolean isNotNullAndNotEmpty(Value value) {
    return !Value.isNull(value) && !Value.isEmptyList(value);
  }

  private ExpressionRuntimeException addFunctionContext(ExpressionRuntimeException e) {
    // Tags the error with this call's span and the function id, so messages point at the
    // defaultValue call.
    return e.inSpan(this).inFunction(FN_ID);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
