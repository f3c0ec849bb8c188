package com.torneno.core.expr.reaction;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.InformsClearObjectCache;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.Variable;

/**
 * Defines a special "chainReaction" function, whose value is a {@link ChainReactionTree}.
 */
@SuppressWarnings("CloneableClassWithoutClone")
public class ChainReaction extends SpecialFunction implements InformsClearObjectCache {

  public static final String FN_NAME = "chainReaction";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new ChainReaction();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new ChainReaction(source, id, args);
      }
    };
  }

  /** @see #getSpecialFactory() */
  public ChainReaction() {
    // Defaults the source text and id to this function's own name.
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  /** @see #getSpecialFactory() */
  public ChainReaction(TokenText source, Id id, Args args) {
    // Not yet deferred: the lexical path and context stay null until defer0 supplies them.
    this(null, null, source, id, args);
  }

  private ChainReaction(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      Id id,
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected ChainReaction(ChainReaction copy, Type castType) {
    super(copy, castType);
  }

  private ChainReaction(ChainReaction copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public ChainReaction withChildren(Tree[] body) {
    return new ChainReaction(this, body);
  }

  @Override
  public ChainReaction withCastType(Type castType) {
    return sameCastType(castType) ? this : new ChainReaction(this, castType);
  }

  @Override
  protected ChainReaction defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Keeps source, id and args and only captures where the call appears lexically.
    return new ChainReaction(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public boolean getClearObjectCache() {
    return true;
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // Evaluating the call runs none of its parameters. It wraps the unevaluated body and its
    // keywords in a tree that is activated later.
    ReactionTree reactionTree = new ChainReactionTree(evalPath, context, body, source, keywords);
    return Type.REACTION_TREE.valueOf(reactionTree);
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Parameters must stay unevaluated trees, because later parameters are evaluated under
    // bindings made by earlier ones.
    throw new ParseTreeException("Cannot evaluate the 'chainReaction' function with pre-evaluated parameters");
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    Tree[] body = getBody();
    if (body == null) {
      return;
    }

    discoverChainVariables(bindings, body);
    // Registers the call itself. The body has already been discovered under the child bindings
    // above.
    bindings.evaluable(id, /*args:*/ null, TokenText.getLine(source));
  }

  private void discoverChainVariables(DiscoveryBindings bindings, Tree[] body) throws ScriptException {
    /*
     * Chain bindings are declared locally; to prevent their names from leaking out, they are put
     * in a discovery context under the CHAIN domain.
     */
    DiscoveryBindings localBindings = Discovery.createChildBindings(bindings, Domain.CHAIN);

    // Binds the save value as unknown so that references to it anywhere in the body pass
    // discovery.
    localBindings.set(Save.SAVE_VALUE, Structure.unknown());

    // Stops before the last parameter, which is the result and never gets bound.
    for (int i = 0; i < body.length - 1; i++) {
      Id id = null;
      // Every parameter is discovered before a keyword's name is set. A keyword's value cannot see
      // its own name, but every later parameter can.
      body[i].discover(localBindings);
      if (this.keywords != null && this.keywords[i] != null) {
        id = new Id(this.keywords[i]);
      } else if (body[i] instanceof Variable) {
        Variable variable = (Variable)body[i];
        id = variable.getId();
      }
      if (id != null) {
        localBindings.set(id, Structure.local());
      }
    }

    // The result parameter is discovered with every earlier name in scope.
    body[body.length - 1].discover(localBindings);
  }
}
