/*
 * Chooses among condition and result trees lazily, returning the result of the first condition
 * that holds. The body is read in pairs, with a condition at an even index and its result right
 * after it, so later conditions and unchosen results are never evaluated. If no condition holds,
 * the context's on-fallthrough attribute is returned when it is set, and a null value otherwise.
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

// This is a "special" function
public class When extends SpecialFunction {
  public static final String FN_NAME = "when";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Context attribute read only after every condition fails; when present, its value takes the
   * place of the default null.
   */
  public static final Id ON_FALLTHROUGH = new Id(Domain.CT, "onFallthrough");

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new When();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new When(source, id, args);
      }
    };
  }

  public When() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public When(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private When(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source,
      Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected When(When copy, final Type castType) {
    super(copy, castType);
  }

  private When(When copy, final Tree[] body) {
    super(copy, body);
  }

  @Override
  public When withChildren(final Tree[] body) {
    return new When(this, body);
  }

  @Override
  public Tree withCastType(final Type castType) {
    // Reuses this instance when the cast type already matches.
    if (this.sameCastType(castType)) {
      return this;
    }
    return new When(this, castType);
  }

  @Override
  public final Value eval0(final EvalPath evalPath, final AppianScriptContext context,
      final Tree[] body) throws ScriptException {
    for (int i = 0; i < body.length; i += 2) {
      final Tree condTree = body[i];
      // Conditions are evaluated at position i on the path and results at i + 1, so each path
      // position matches the child's body index.
      final Value cond = condTree.eval(evalPath.addPosition(i), context);
      // A null condition counts as false. For a body of [c0, r0, c1, r1] with c0 false and c1
      // true, r1 is returned and r0 is never evaluated.
      if (cond != null && cond.dereference().booleanValue()) {
        final Tree trueTree = body[i + 1];
        return trueTree.eval(evalPath.addPosition(i + 1), context);
      }
    }
    if (context.hasAttribute(ON_FALLTHROUGH)) {
      return context.getAttribute(ON_FALLTHROUGH);
    }
    return Type.NULL.nullValue();
  }

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Fresh copy bound to the given lexical path and context, keeping the same source, id and
    // args.
    return new When(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body)
      throws ScriptException {
    // Pre-evaluated arguments would already have run every branch, so the value-array form is
    // refused.
    throw new ParseTreeException(
        "Cannot evaluate the 'when' function with pre-evaluated parameters");
  }

}
