/*
 * Represents a call to a decision table rule as an evaluable tree node that keeps the Rule it was
 * built from. Copies made for a new cast type or new children carry the same rule, and deferring
 * is not supported.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;

public class DecisionTable extends TreeEvaluable {
  
  /**
   * Set by the public constructor and passed unchanged to copies by both private constructors.
   */
  private Rule rule;

  public DecisionTable(final TokenText source, Rule rule, final Args args) {
    // The node id comes from the rule, so a null rule fails here.
    super(null, null, source, rule.getId(), args);
    this.rule = rule;
  }

  private DecisionTable(final DecisionTable copy, final Type castType) {
    super(copy, castType);
    this.rule = copy.rule;
  }

  private DecisionTable(final DecisionTable copy, final Tree[] body) {
    super(copy, body);
    this.rule = copy.rule;
  }

  @Override
  public DecisionTable withCastType(final Type castType) {
    // Returns this same instance when the cast type is unchanged, so no copy is made.
    if (sameCastType(castType)) {
      return this;
    }
    return new DecisionTable(this, castType);
  }

  @Override
  public DecisionTable withChildren(final Tree[] body) {
    // Always builds a new node, even when the children are the same.
    return new DecisionTable(this, body);
  }

  @Override
  protected Tree defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) throws ScriptException {
    return null;
  }
}
