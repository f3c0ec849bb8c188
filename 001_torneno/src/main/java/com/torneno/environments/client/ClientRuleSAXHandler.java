/*
 * Specializes the shared rule SAX handler for client rules: it supplies ClientRuleBuilder, builds
 * the rule when asked, and reads expression text with Expression.fromStoredForm.
 */
package com.torneno.environments.client;

import com.torneno.core.expr.Expression;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.portable.ruleprovider.RuleSAXHandler;
import com.torneno.core.expr.rule.Rule;
import com.google.j2objc.annotations.ObjectiveCName;

/**
 * SAXHandler that parses client rule xml
 */
public class ClientRuleSAXHandler extends RuleSAXHandler {

  @ObjectiveCName("initWithFileName:expressionEnvironment:")
  public ClientRuleSAXHandler(String fileName, ExpressionEnvironment expressionEnvironment) {
    super(fileName, expressionEnvironment);
  }

  @Override
  protected Rule.RuleBuilder getRuleBuilder() {
    return new ClientRule.ClientRuleBuilder();
  }

  @Override
  @ObjectiveCName("result")
  public Rule getResult() {
    // Builds on every call, so with autoCreateUuid a non-system rule gets a new random uuid each
    // time getResult is called.
    return ruleBuilder.build();
  }

  @Override
  @ObjectiveCName("transformExpressionWithRuleDefinition:")
  protected Expression transformExpression(String val) {
    return Expression.fromStoredForm(val);
  }
}
