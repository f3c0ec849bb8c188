/*
 * Defines the externalReaction expression function. Evaluating it only checks for at least one
 * argument, then wraps the unevaluated argument trees in an ExternalReactionTree and returns that
 * as a reaction-tree value; nothing runs until the tree is activated. Deferral rebuilds the
 * function with the captured lexical path and context, and lifting turns it into a LiftedSave.
 * Evaluating it with pre-evaluated arguments is rejected, because the tree needs the raw argument
 * expressions.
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
import com.torneno.core.expr.signal.LiftedSave;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.expr.tree.SpecialFunction;

/**
 * Evaluating this function returns the reaction without running it;
 * running the reaction is what causes the side effects.
 */
public final class ExternalReaction extends SpecialFunction implements InformsClearObjectCache {

  public static final String FN_NAME = "externalReaction";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public ExternalReaction() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public ExternalReaction(TokenText source, Id id, Args args) {

    // Public construction leaves the lexical path and context null; defer0 is what later fills
    // them in.
    this(null, null, source, id, args);
  }

  private ExternalReaction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id,
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected ExternalReaction defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new ExternalReaction(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public boolean getClearObjectCache() {
    return true;
  }

  public Id getFunctionId() {

    return FN_ID;
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    try {
      // The minimum is one argument, the reaction key, and there is no upper bound. On failure the
      // exception is tagged with this call's span and function id before being rethrown.
      ParameterCountException.check(body, 1, Integer.MAX_VALUE);
    } catch (ParameterCountException e) {
      throw e.inSpan(this).inFunction(this.getFunctionId());
    }
    // The body is passed as trees, not values. The key and the remaining arguments are evaluated
    // only when the returned tree is activated.
    ReactionTree reactionTree = new ExternalReactionTree(evalPath, body, Type.SAVE, context, source);
    return Type.REACTION_TREE.valueOf(reactionTree);
  }

  @Override
  public boolean supportsReferences() {

    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {

    throw new ParseTreeException("Cannot evaluate the 'externalReaction' function with pre-evaluated parameters");

  }

  @Override
  public LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedSave(this, body, withBindingId, loadBindingId);
  }

}
