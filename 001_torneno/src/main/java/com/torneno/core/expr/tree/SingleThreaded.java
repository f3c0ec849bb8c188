/*
 * Implements a special function that takes exactly one argument expression and evaluates it under
 * an evaluation path marked single-threaded. The factory and the public constructors build
 * instances; the copy constructors support child and cast-type rewrites. eval0 checks the argument
 * count, passes this node's cast type down to the clause, and evaluates the clause at child
 * position 0. The pre-evaluated eval always throws, because the clause must be evaluated under the
 * modified path and not beforehand.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Implements the SINGLETHREADED special function.
 */
public final class SingleThreaded extends PublicSpecialFunction implements SupportsProjection {

  /**
   * The same name serves as the default source token and as the SYS-domain id below.
   */
  public static final String FN_NAME = "singlethreaded_appian_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Returns a SpecialFactory for this special function.
   *
   * @return a SpecialFactory
   */
  public static SpecialFactory getSpecialFactory() {
    // The factory's no-argument method returns a default instance; the other wraps parsed source,
    // id and args.
    return new SpecialFactory() {

      @Override
      public SpecialFunction newInstance() {
        return new SingleThreaded();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new SingleThreaded(source, id, args);
      }

    };
  }

  public SingleThreaded() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public SingleThreaded(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private SingleThreaded(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id,
                         Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected SingleThreaded(SingleThreaded copy, Type castType) {
    super(copy, castType);
  }

  private SingleThreaded(SingleThreaded copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public SingleThreaded withChildren(Tree[] body) {
    return new SingleThreaded(this, body);
  }

  @Override
  public SingleThreaded withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    } else {
      return new SingleThreaded(this, castType);
    }
  }

  @Override
  protected SingleThreaded defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new SingleThreaded(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Any argument count other than one, including zero, raises a ParseTreeException.
    if (body.length != 1) {
      throw new ParseTreeException("Too many parameters for " + FN_ID
          + " function; expected 1 parameter, but found " + body.length + " parameters.");
    }
    Type outputType = getCastType();
    // The output cast type is applied to the clause itself, so conversion happens inside the
    // single-threaded evaluation.
    Tree singleThreadedClause = body[0].withCastType(outputType);
    // addPosition(0) records the child index before singleThreaded marks the path; the clause's
    // value is returned unchanged.
    return singleThreadedClause.eval(evalPath.addPosition(0).singleThreaded(), context);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters");
  }

}
