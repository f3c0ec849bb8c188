/*
 * Defines a public special function that cannot be deferred or evaluated from already evaluated
 * argument values. Its factory builds instances either with a default source, id and argument spec
 * or with parsed ones, and withChildren and withCastType return copies that change only the body
 * or the cast type.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class BindType extends PublicSpecialFunction {
  public static final String FN_NAME = "bindtype";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new BindType();
      }
      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new BindType(source, id, args);
      }
    };
  }

  public BindType() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public BindType(TokenText source, Id id, Args args) {
    // The lexical eval path and context are passed as null, so instances built here are not bound
    // to a lexical scope.
    super(null, null, source, id, args);
  }

  protected BindType(BindType copy, Type castType) {
    super(copy, castType);
  }
  private BindType(BindType copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public BindType withChildren(Tree[] body) {
    return new BindType(this, body);
  }
  @Override
  public BindType withCastType(Type castType) {
    // An unchanged cast type returns this same instance instead of a copy.
    if (sameCastType(castType)) return this;
    return new BindType(this, castType);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    throw new UnsupportedOperationException();
  }

  /**
   * Always throws a ParseTreeException, whatever values are passed, so a caller that evaluates the
   * arguments first cannot use this function.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    throw new ParseTreeException(
        "Cannot evaluate the 'bindType' function with pre-evaluated parameters");
  }
}
