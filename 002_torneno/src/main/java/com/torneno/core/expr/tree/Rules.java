/*
 * Parse-tree node that extends `NestedAttribute` and carries a `RulesCache`. Its children are
 * evaluated through the inherited overload, with `Parse.RULES_CACHE` and this node's cache
 * supplied as extra arguments.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.RulesCache;

public final class Rules extends NestedAttribute {
  /**
   * Passed through to every `defer0` copy, so deferred instances use the same cache.
   */
  private final RulesCache rulesCache;

  public Rules(TokenText source, RulesCache rulesCache, Tree tree) {
    this(null, null, source, rulesCache, tree);
  }

  private Rules(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, RulesCache rulesCache,
      Tree tree) {
    super(lexicalEvalPath, lexicalContext, source, tree);
    this.rulesCache = rulesCache;
  }

  @Override
  protected Rules defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Rules(lexicalEvalPath, lexicalContext, source, rulesCache, getBody()[0]);
  }

  @Override
  public Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Delegates to the inherited `evalChildren` overload, adding `Parse.RULES_CACHE` and the held
    // cache to the usual arguments.
    return evalChildren(evalPath, context, Parse.RULES_CACHE, rulesCache, body);
  }
}
