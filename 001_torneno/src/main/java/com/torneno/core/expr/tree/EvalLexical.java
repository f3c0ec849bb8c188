/*
 * Builds the internal eval-lexical special function as a subclass of Eval that changes only how
 * the target tree is evaluated. Argument handling and everything else come from Eval. Each copying
 * method returns a new EvalLexical, so the subclass survives changes to the children, the cast
 * type or the deferral. getSpecialFactory gives callers a way to build instances, either bare or
 * from parsed source.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A variant of eval() that evaluates the target tree on its own lexical eval path, as if it ran
 * where it was written, rather than below the caller's path. Only the caller's save state and its
 * force-allow-parallel flag pierce through to the lexical path.
 */
public final class EvalLexical extends Eval {
  public static final String FN_NAME = "evallexical_appian_internal";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Both factory methods return a fresh instance: one with the default name, id and empty argument
   * list, the other with the parsed source, id and arguments.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new EvalLexical();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new EvalLexical(source, id, args);
      }
    };
  }

  public EvalLexical() {
    // Uses FN_NAME as the source text and FN_ID as the id, with no lexical path or context.
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public EvalLexical(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private EvalLexical(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id,
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  private EvalLexical(EvalLexical copy, Type castType) {
    super(copy, castType);
  }

  private EvalLexical(EvalLexical copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public EvalLexical withChildren(Tree[] body) {
    return new EvalLexical(this, body);
  }

  @Override
  public EvalLexical withCastType(Type castType) {
    // When the cast type would not change, the same object is returned and no copy is made.
    if (sameCastType(castType)) {
      return this;
    }
    return new EvalLexical(this, castType);
  }

  @Override
  protected EvalLexical defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Keeps the source, id and args and only sets the captured lexical path and context, so a
    // deferred call still evaluates as EvalLexical.
    return new EvalLexical(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected String getFnName() {
    return FN_NAME;
  }

  @Override
  public boolean isSystemOnly() {
    return true;
  }

  @Override
  protected Value evalTarget(final EvalPath baseEvalPath, final Tree tree,
      final AppianScriptContext effectiveContext) throws ScriptException {
    // baseEvalPath is not the parent here: evaluation starts from the tree's own lexical path, and
    // copyLexicalPiercingState carries over from baseEvalPath only the state that pierces.
    return tree.eval(tree.getLexicalEvalPath().copyLexicalPiercingState(baseEvalPath), effectiveContext);
  }
}
