/*
 * Implements the or logical function as an immutable tree node. Instances come from a factory or
 * from parsed source, and copies are made for new children, a new cast type or a deferred lexical
 * scope. Evaluation returns LogicalFunction.logical called with the flag false, over either
 * unevaluated argument trees or already evaluated values.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public final class Or extends LogicalFunction {

  public static final String FN_NAME = "or";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Both factory methods return a new Or; the no-argument form supplies the function name as the
   * source token and an argument set made from that name.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new Or();
      }
      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new Or(source, id, args);
      }
    };
  }

  public Or() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Or(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Or(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      Id id,
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected Or(Or copy, Type castType) {
    super(copy, castType);
  }

  private Or(Or copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Or withChildren(Tree[] body) {
    return new Or(this, body);
  }

  @Override
  public Or withCastType(Type castType) {
    // An unchanged cast type returns this node instead of a copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new Or(this, castType);
  }

  @Override
  protected Or defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Or(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public String getName() {
    return FN_NAME;
  }

  @Override
  protected boolean eval(AppianScriptContext context, Tree[] args, EvalPath evalPath)
      throws ScriptException {
    return logical(evalPath, false, context, args);
  }

  @Override
  protected boolean eval(AppianScriptContext context, Value[] body) {
    return logical(context, body, false);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // Or reports every environment type in SUPPORTED_EVERYWHERE as one where it may be evaluated.
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
