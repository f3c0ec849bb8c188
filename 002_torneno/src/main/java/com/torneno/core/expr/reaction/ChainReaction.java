/*
 * Defines the chainReaction special function. Evaluating it does not run its parameters: it
 * packages the unevaluated parameter trees and their keywords into a ChainReactionTree and returns
 * it as a reaction tree value to be activated later. Evaluation with pre-evaluated parameters is
 * refused because the parameters must stay as trees. During discovery, each keyword or variable
 * parameter is bound in the chain domain so that later parameters resolve it.
 */
package com.torneno.core.expr.reaction;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedSave;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.Variable;

/**
 * Function which chains together values and reactions.
 * Its parameters are wrapped in a {@link ChainReactionTree}; keyword parameters
 * define variables in the chain domain that later parameters can use.
 */
public class ChainReaction extends SpecialFunction implements InformsClearObjectCache {
  public static final String FN_NAME = "chainReaction";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public ChainReaction() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }
  public ChainReaction(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }
  private ChainReaction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }
  /**
   * Rebuilds the function with the captured lexical evaluation path and context, keeping the
   * source, id and arguments.
   */
  @Override
  protected ChainReaction defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new ChainReaction(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Returns true, whereas the ChainReactionTree this creates returns false.
   */
  @Override
  public boolean getClearObjectCache() {
    return true;
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // The tree keeps the current path and context, so later activation evaluates the parameters
    // against the scope where chainReaction itself was evaluated.
    ReactionTree reactionTree = new ChainReactionTree(evalPath, context, body, source, keywords);
    return Type.REACTION_TREE.valueOf(reactionTree);
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    throw new ParseTreeException("Cannot evaluate the 'chainReaction' function with pre-evaluated parameters");
  }
  /**
   * Lifting yields a LiftedSave over the lifted parameters and the two binding ids.
   */
  @Override
  public LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedSave(this, body, withBindingId, loadBindingId);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    Tree[] body = getBody();
    // A call with no body registers nothing, not even itself as evaluable.
    if (body == null) {
      return;
    }
    // Discovery uses a new DiscoveryBindings built on the caller's, with the chain domain as the
    // default domain.
    DiscoveryBindings localBindings = new DiscoveryBindings(bindings);
    localBindings.setDefaultDomain(Domain.CHAIN);
    // Only parameters before the last can bind a name. A keyword takes priority; otherwise a bare
    // variable parameter binds its own id.
    for (int i = 0; i < body.length - 1; i++) {
      Id id = null;
      // Every parameter is discovered before a keyword's name is bound, so a keyword parameter
      // cannot refer to itself, while later parameters can.
      body[i].discover(localBindings);
      if (keywords != null && keywords[i] != null) {
        id = new Id(keywords[i]);
      }
      else if (body[i] instanceof Variable) {
        Variable variable = (Variable)body[i];
        id = variable.getId();
      }
      if (id != null) {
        localBindings.put(id, Structure.local()); // Placeholder value; only marks the id as a known chain variable
      }
    }

    body[body.length - 1].discover(localBindings);
    // The last parameter sees every binding made above it, and the call is then registered as
    // evaluable with its source line.
    bindings.evaluable(this.id, null, TokenText.getLine(source));
  }

}
