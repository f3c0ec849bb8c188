/*
 * Replaces a rule's body with a mock expression while keeping the original rule. Evaluation runs
 * the mock in a child of its own context that exposes the caller's inputs as count and parameters.
 * If the mock yields the fallthrough sentinel, the original rule's body runs instead with the
 * caller's context. Equality and hashing use the mock expression and the original rule.
 */
package com.torneno.core.expr.rule;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.tree.When;
import com.torneno.core.expr.tree.substitutingfunctions.SpiedEvaluable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Wrapper that changes the rule expression body to a mock rule implementation
 */
public class MockRule extends Rule {

  /**
   * Matched by reference identity in evalBody, so only this exact instance triggers the
   * fallthrough; an equal blob does not.
   */
  private static final Value<String> ON_WHEN_FALLTHROUGH = Type.BLOB.valueOf("fallthrough");
  private final Tree mockExpression;
  private final AppianScriptContext mockExpressionContext;
  private final Rule originalRule;

  /**
   * Mimic the original rule Id and everything else
   * @param mockExpression replaces the original rule body with this mock rule
   * @param mockExpressionContext context for mock rule expression
   * @param originalRule the rule being mocked
   */
  public MockRule(Tree mockExpression, AppianScriptContext mockExpressionContext, Rule originalRule) {
    super(new RuleBuilder(originalRule));
    this.mockExpression = mockExpression;
    this.mockExpressionContext = mockExpressionContext;
    this.originalRule = originalRule;
  }

  @Override
  public Parse getRuleExpressionParse() {
    return ParseFactory.create(this.mockExpression);
  }

  @Override
  public Parse getRuleExpressionParse(ExpressionEnvironment expressionEnvironment) {
    // The environment argument is not used; the parse always takes the mock context's environment.
    return ParseFactory.create(
        this.mockExpression, this.mockExpressionContext.getExpressionEnvironment());
  }

  @Override
  protected Value evalBody(EvalPath evalPath, Parse parse, AppianScriptContext bodyContext) throws ScriptException {
    // The nested context has the mock context as parent, not bodyContext; bodyContext is kept for
    // the fallthrough and for recording.
    final AppianScriptContext nestedContext = setupContextWithBindings(bodyContext);
    try {
      final Value returnValue = super.evalBody(evalPath, parse, nestedContext);
      // Example: a mock whose fallthrough branch is taken returns the sentinel bound in
      // setupContextWithBindings, and the original rule then evaluates its own parse against
      // bodyContext, so it sees the real inputs.
      if (returnValue == ON_WHEN_FALLTHROUGH) {
        return this.originalRule.evalBody(evalPath, this.originalRule.getRuleExpressionParse(
            nestedContext.getExpressionEnvironment()), bodyContext);
      } else {
        // A spied original rule still records the call when the mock answers for it.
        if (originalRule instanceof SpiedEvaluable) {
          ((SpiedEvaluable)originalRule).recordEvalDataInContext(bodyContext, null, null);
        }
        return returnValue;
      }
    } catch (StackOverflowError e) {
      // A mock expression that calls the mocked rule re-enters this method without end, so the
      // overflow is reported as this error.
      throw new ExpressionRuntimeException(
          "Calling mocked rule in mock expression is not allowed. Please remove call to "
              + this.originalRule.getId() + " from the mock expression.");
    } catch (SaveCompleted e) {
      // The spy recording also happens when a SaveCompleted leaves evaluation, before it is
      // rethrown unchanged.
      if (originalRule instanceof SpiedEvaluable) {
        ((SpiedEvaluable)originalRule).recordEvalDataInContext(bodyContext, null, null);
      }
      throw e;
    }
  }

  private AppianScriptContext setupContextWithBindings(AppianScriptContext bodyContext) {
    // Null bindings give an empty input map, so count is 0 and parameters is an empty dictionary.
    RuleBindings ruleBindings = (RuleBindings) bodyContext.getBindings();
    final Map<String, Value> inputsMap =
        ruleBindings == null ? new HashMap<String, Value>() : ruleBindings.asInputNameToValueMap();
    AppianBindings bindings = new AppianBindings();
    // Example: inputs a=1 and b=2 give count 2 and parameters as a dictionary of those two pairs.
    bindings.set(new Id(Domain.FV, "count"), Type.INTEGER.valueOf(inputsMap.size()));
    bindings.set(new Id(Domain.FV, "parameters"), Type.MAP.valueOf(ImmutableDictionary.of(inputsMap)));
    bindings.set(When.ON_FALLTHROUGH, ON_WHEN_FALLTHROUGH);
    return AppianScriptContextBuilder.init().parent(this.mockExpressionContext).bindings(bindings).build();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MockRule mockRule = (MockRule) o;
    // The mock context is left out, matching hashCode, so mocks differing only in context are
    // equal.
    return Objects.equals(this.mockExpression, mockRule.mockExpression) &&
           Objects.equals(this.originalRule, mockRule.originalRule);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.mockExpression, this.originalRule);
  }

  @Override
  public boolean isSubstituted() {
    return true;
  }
}
