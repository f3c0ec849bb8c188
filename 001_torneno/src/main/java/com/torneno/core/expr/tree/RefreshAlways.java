/*
 * Implements the refreshAlways special function, which turns its single argument into a variable
 * configuration value instead of computing it. The factory's no-argument instance holds a default
 * configuration. Parsed instances require exactly one argument and build a configuration with
 * refreshAlways on, a refresh interval of 0 seconds and the argument tree as the value tree.
 * Evaluation returns that configuration only when the eval path depth equals the depth stored by
 * local variable assignment, so the call works only directly inside a local variable definition.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;

public final class RefreshAlways extends SpecialFunction {
  public static final String FN_NAME = "refreshAlways";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Built once at construction and carried unchanged through every copy.
   */
  private final Value<VariableConfig> variableConfig;

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new RefreshAlways();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new RefreshAlways(null, null, source, id, args);
      }
    };
  }

  private RefreshAlways() {
    // The function name serves as both the source text and the empty argument list, and the
    // configuration is left at the builder's defaults.
    super(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName()));
    variableConfig = VariableConfig.builder().buildValue();
  }

  private RefreshAlways(final RefreshAlways copy, final Type castType) {
    super(copy, castType);
    this.variableConfig = copy.variableConfig;
  }

  private RefreshAlways(final RefreshAlways copy, final Tree[] body) {
    super(copy, body);
    this.variableConfig = copy.variableConfig;
  }

  @Override
  public boolean isLetConfiguration() {
    return true;
  }

  @Override
  public RefreshAlways withChildren(final Tree[] body) {
    return new RefreshAlways(this, body);
  }

  private RefreshAlways(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    // Requires at least one and at most one argument; any other count throws
    // ParameterCountException before the configuration is built.
    ParameterCountException.check(args.getBody(), 1, 1);
    variableConfig = VariableConfig.builder().refreshAlways(true).refreshIntervalSeconds(0).valueTree(args.getBody()[0]).buildValue();
  }

  @Override
  public Tree withCastType(final Type castType) {
    if (sameCastType(castType)) return this;
    return new RefreshAlways(this, castType);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Always throws, because the configuration needs the unevaluated argument tree, and
    // pre-evaluated values no longer have it.
    throw new FunctionException("RefreshAlways function cannot be invoked directly with pre-evaluated parameters");
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // Only allow refreshAlways to eval if present in a local variable definition.
    Optional<Integer> localVariableAssignmentEvalDepth = evalPath.getEvalState(LocalVariables.EVAL_DEPTH_KEY);
    // If local variable assignment stored depth 3 and the path size is 3, the configuration is
    // returned; at depth 4, inside another call, or with no stored depth, the call fails.
    if (localVariableAssignmentEvalDepth.isPresent() && evalPath.size() == localVariableAssignmentEvalDepth.get()) {
      return variableConfig;
    }
    throw new ExpressionRuntimeException(ErrorCode.REFRESH_ALWAYS_NOT_ALLOWED);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Deferral reruns the parsing constructor, so the argument count check and the configuration
    // build happen again for the new scope.
    return new RefreshAlways(lexicalEvalPath, lexicalContext, source, id, args);
  }
}
