package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;

public class DecisionTable extends TreeEvaluable {
  
  private Rule rule;

  public DecisionTable(final TokenText source, Rule rule, final Args args) {
    // The rule must be non-null because the id is taken from it.
    super(null, null, source, rule.getId(), args);
    this.rule = rule;
  }

  @Override
  protected Tree defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    // Decision tables cannot be deferred.
    throw new UnsupportedOperationException();
  }
  
  @Override
  public Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) throws ScriptException {
    return null;
  }
}
