/*
 * Implements the two-argument try function of the expression language. The first argument is
 * evaluated, and if it throws, the second argument is evaluated instead with the caught failure
 * attached to its eval path. Both clauses are given this call's own cast type, so either branch is
 * coerced to the same output type. Changes of children, cast type or lexical scope produce new
 * instances through the private copy constructors. Evaluation needs the unevaluated argument
 * trees, because the second clause may only run after the first has failed.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;

public final class Try extends PublicSpecialFunction implements SupportsProjection {

  public static final String FN_NAME = "try";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Hands the registry a factory that builds either a bare try call or one from parsed source, id
   * and arguments.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new Try();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new Try(source, id, args);
      }
    };
  }

  /**
   * The bare form uses the function name as its source text, FN_ID as its id and Args built from
   * the function name, with no lexical path or context.
   */
  public Try() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Try(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Try(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  private Try(Try copy, Type castType) {
    super(copy, castType);
  }

  private Try(Try copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Try withChildren(Tree[] body) {
    return new Try(this, body);
  }

  @Override
  public Try withCastType(Type castType) {
    // Returning this when the cast type is unchanged avoids allocating an identical copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new Try(this, castType);
  }

  @Override
  protected Try defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Try(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Arity is checked at evaluation time, e.g. three arguments give "Too many parameters ...
    // found 3 parameters.", and one argument gives the "Too few" message.
    if (body.length != 2) {
      if (2 < body.length) {
        throw new ParseTreeException("Too many parameters for try function; expected 2 parameters, but found " + body.length
            + " parameters.");
      } else {
        throw new ParseTreeException("Too few parameters for try function; expected 2 parameters, but found " + body.length
            + " parameters.");
      }
    }
    Type outputType = getCastType();
    Tree tryClause = body[0].withCastType(outputType);
    try {
      return tryClause.eval(evalPath.addPosition(0), context);
    }
    catch (SaveCompleted saveCompleted) {
      throw saveCompleted;
    }
    catch (Throwable t) {
      // save operators need to be re-thrown
      if (evalPath.isSaveMode() && t instanceof SaveOperatorRuntimeException) {
        throw t;
      }
      Tree catchClause = body[1].withCastType(outputType);

      // The failure travels on the catch clause's eval path, so nested try calls each see their
      // own failure.
      return catchClause.eval(evalPath.addPosition(1).lastException(t), context);
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Arguments already reduced to values would mean the second clause had already run, so this
    // entry point always refuses.
    throw new ParseTreeException("Cannot evaluate the 'try' function with pre-evaluated parameters");
  }

}
