/*
 * Defines the and function as a special-function node in the expression tree. The anonymous
 * SpecialFactory builds either a blank node or one from parsed source, id and args. The copy
 * constructors back withChildren, withCastType and defer0, so each change yields a new node
 * instead of mutating this one. Both eval overloads hand the work to the shared LogicalFunction
 * helpers with the same true flag, so evaluating argument trees and evaluating already computed
 * values go through one rule.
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

public final class And extends LogicalFunction  {

  public final static String FN_NAME = "and";
  public final static Id FN_ID = new Id(Domain.FN, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new And();
      }

      @Override
      public SpecialFunction newInstance(final TokenText source, final Id id, final Args args) {
        return new And(source, id, args);
      }
    };
  }

  public And() {
    // The blank node uses the function name as its source text and FN_ID as its id.
    // Args.newInstance(FN_NAME) gives an empty body wrapped in "(" and ")".
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public And(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  /**
   * Only defer0 supplies a real lexical path and context; the public constructors pass null for
   * both.
   */
  private And(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected And(And copy, Type castType) {
    super(copy, castType);
  }

  private And(And copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public And withChildren(Tree[] body) {
    return new And(this, body);
  }

  @Override
  public And withCastType(Type castType) {
    // Returns the same instance when the cast type is unchanged, so no copy is made in that case.
    if(sameCastType(castType)) {
      return this;
    } else {
      return new And(this, castType);
    }
  }

  @Override
  protected And defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Builds a fresh node from this node's source, id and args, bound to the given lexical path
    // and context.
    return new And(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public String getName() {
    return FN_NAME;
  }

  /**
   * Overrides {@link SpecialFunction#eval(com.torneno.core.expr.AppianScriptContext, Tree[], EvalPath)} to
   * perform the operation on the argument trees directly instead of on evaluated values.
   */
  @Override
  protected boolean eval(AppianScriptContext context, Tree[] args, EvalPath evalPath) throws ScriptException {
    return logical(evalPath, true, context, args);
  }

  @Override
  protected boolean eval(AppianScriptContext context, Value[] body) {
    return logical(context, body, true);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // The function is offered in every evaluation environment type.
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
