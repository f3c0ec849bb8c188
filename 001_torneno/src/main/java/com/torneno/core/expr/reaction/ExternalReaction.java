/*
 * Defines the special function that packages its unevaluated parameter trees into an
 * ExternalReactionTree and returns it wrapped as a REACTION_TREE value; nothing external runs at
 * this point. Every constructor funnels into the private one. The public ones leave the lexical
 * path and context null, while defer0 builds a copy bound to a given lexical path and context. The
 * copy constructors produce variants with new children or a new cast type. Evaluation with
 * pre-evaluated Values is rejected, because only the Tree form can be packaged.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

/**
 * Creates an external function reference that is realized by an implementation of
 * {@link ReactionFunction}.
 */
public final class ExternalReaction extends SpecialFunction implements InformsClearObjectCache {

  public static final String FN_NAME = "externalReaction";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Returns a factory: its no-arg form builds the default instance named FN_NAME with empty args,
   * and its three-arg form keeps the given source, id and args.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new ExternalReaction();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new ExternalReaction(source, id, args);
      }
    };
  }

  public ExternalReaction() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public ExternalReaction(TokenText source, Id id, Args args) {
    // Constructs a null-context instance
    this(null, null, source, id, args);
  }

  private ExternalReaction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected ExternalReaction(ExternalReaction copy, Type castType) {
    super(copy, castType);
  }

  private ExternalReaction(ExternalReaction copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public ExternalReaction withChildren(Tree[] body) {
    return new ExternalReaction(this, body);
  }

  @Override
  public ExternalReaction withCastType(Type castType) {
    // Returns this same instance when the cast type is unchanged, so no copy is made.
    if (sameCastType(castType)) {
      return this;
    }
    return new ExternalReaction(this, castType);
  }

  @Override
  protected ExternalReaction defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new ExternalReaction(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public boolean getClearObjectCache() {
    return true;
  }

  /**
   * Always returns FN_ID, even when the instance was built with a different id.
   */
  public Id getFunctionId() {
    return FN_ID;
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    try {
      // At least one body tree is required, because index 0 is the reaction key; there is no upper
      // bound. For example, externalReaction() with zero parameters throws, and the error is
      // tagged with this span and FN_ID.
      ParameterCountException.check(body, 1, Integer.MAX_VALUE);
    } catch (ParameterCountException e) {
      throw e.inSpan(this).inFunction(getFunctionId());
    }
    // The body trees are not evaluated here; ExternalReactionTree evaluates the key and arguments
    // only when it is activated.
    ReactionTree reactionTree = new ExternalReactionTree(evalPath, body, context, source);
    return Type.REACTION_TREE.valueOf(reactionTree);
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters");
  }

}
