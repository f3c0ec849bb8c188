/*
 * Represents the datasource special function as a parse tree node that can be copied with new
 * children or a new cast type but cannot be deferred or evaluated from pre-evaluated arguments.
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

public final class Datasource extends PublicSpecialFunction {
  public static final String FN_NAME = "datasource";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * The factory offers two ways to build the node: one with default source, id and arguments taken
   * from FN_NAME, and one that wraps parsed source, id and arguments.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new Datasource();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new Datasource(source, id, args);
      }
    };
  }

  public Datasource() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Datasource(TokenText source, Id id, Args args) {
    // No eval path or lexical context is passed, so the node is built without lexical state.
    super(null, null, source, id, args);
  }

  protected Datasource(Datasource copy, Type castType) {
    super(copy, castType);
  }

  private Datasource(Datasource copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Datasource withChildren(Tree[] body) {
    return new Datasource(this, body);
  }

  @Override
  public Datasource withCastType(Type castType) {
    // An unchanged cast type returns this node instead of a copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new Datasource(this, castType);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Deferral is not supported, so any attempt to defer this node throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Any evaluation through the pre-evaluated-argument path fails with a parse tree error.
    throw new ParseTreeException("Cannot evaluate the 'datasource' function with pre-evaluated parameters");
  }
}
