/*
 * Defines an expression-tree node that wraps a single tree and carries a RulesCache. When its
 * children are evaluated, it passes that cache, together with the Parse.RULES_CACHE key, to the
 * inherited evalChildren overload. Every copy constructor copies the cache, so the tree operations
 * withChildren, withCastType and defer0 all keep it.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.RulesCache;

/**
 * User Defined Rules
 */
public final class Rules extends NestedAttribute {
  /**
   * Never changed after construction and passed along to every copy of this node.
   */
  private final RulesCache rulesCache;

  public Rules(TokenText source, RulesCache rulesCache, Tree tree) {
    this(null, null, source, rulesCache, tree);
  }

  private Rules(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, final TokenText source, final RulesCache rulesCache, final Tree tree) {
    super(lexicalEvalPath, lexicalContext, source, tree);
    this.rulesCache = rulesCache;
  }

  protected Rules(final Rules copy, final Type castType) {
    super(copy, castType);
    this.rulesCache = copy.rulesCache;
  }

  private Rules(final Rules copy, final Tree[] body) {
    super(copy, body);
    this.rulesCache = copy.rulesCache;
  }

  @Override
  public Rules withChildren(Tree[] body) {
    return new Rules(this, body);
  }

  @Override
  public Rules withCastType(Type castType) {
    // Returns this same instance when the cast type is unchanged, avoiding a copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new Rules(this, castType);
  }

  @Override
  protected Rules defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds the node from the first body element only, so the body must hold at least one tree
    // or the array access throws.
    return new Rules(lexicalEvalPath, lexicalContext, source, rulesCache, getBody()[0]);
  }

  /**
   * Evaluates the children using this node's rules cache under Parse.RULES_CACHE.
   */
  @Override
  public Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    return evalChildren(evalPath, context, Parse.RULES_CACHE, rulesCache, body);
  }
}
