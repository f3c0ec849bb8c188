/*
 * Evaluates an expression while named rules and functions are swapped for caller-supplied mock
 * definitions. Every parameter except the last must carry a keyword naming a sys or fn id, and its
 * tree becomes that id's mock. getSubstitutionConfigs resolves each keyword to an id, clears any
 * value already held by a registered rule of that id, and defers the mock tree into a
 * SubstitutionConfig. The replacement hooks wrap each mock as a MockRule, MockPluginFunction or
 * MockBuiltInFunction. evalInner then evaluates only the last, keyword-free parameter.
 */
package com.torneno.core.expr.tree.substitutingfunctions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SubstitutionConfig;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.MockBuiltInFunction;
import com.torneno.core.expr.fn.MockPluginFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.rule.MockRule;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the last parameter with the rules and functions named by the
 * keywords of the other parameters replaced by the given mock definitions.
 */
public class EvalWithMocks extends SubstitutingFunction {

  public static final String FN_NAME = "evalWithMocks";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {

      @Override
      public SpecialFunction newInstance() {
        return new EvalWithMocks();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new EvalWithMocks(source, id, args);
      }

    };
  }

  public EvalWithMocks() {
    // The no-argument form takes its source text and argument shape from FN_NAME, and has no eval
    // path or context yet.
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public EvalWithMocks(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  /**
   * Eval path and context are null until defer0 binds them.
   */
  private EvalWithMocks(EvalPath evalPath, AppianScriptContext context, TokenText source, Id id, Args args) {
    super(evalPath, context, source, id, args);
  }

  protected EvalWithMocks(EvalWithMocks copy, Type castType) {
    super(copy, castType);
  }

  private EvalWithMocks(EvalWithMocks copy, Tree[] children) {
    super(copy, children);
  }

  @Override
  public EvalWithMocks withChildren(Tree[] children) {
    return new EvalWithMocks(this, children);
  }

  /**
   * Returns this when the cast type is unchanged, so no copy is made.
   */
  @Override
  public Tree withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new EvalWithMocks(this, castType);
  }

  @Override
  protected String getFunctionName() {
    return FN_NAME;
  }

  @Override
  protected void checkParameters(EvalPath evalPath, AppianScriptContext context, Tree[] params) {
    // The upper bound is unlimited; the single required parameter is the expression, and every
    // mock definition is optional.
    ParameterCountException.check(params, 1, Integer.MAX_VALUE);
  }

  @Override
  protected Value evalInner(EvalPath evalPath, AppianScriptContext context, Tree[] params, SubstitutionConfig[] substitutionConfigs)
        throws ScriptException {
      // The body is the last parameter. With three parameters, for example, valueIndex is 2, and
      // params[0] and params[1] are mock definitions.
      int valueIndex = getBody().length - 1;
      // The path is marked as inside a substituted function and tagged with this function's name,
      // so nested evaluation can tell it is running under mocks.
      EvalPath nestedPath = evalPath.insideSubstitutedFunction().addKeyword(getFunctionName());
      Value result = params[valueIndex].eval(nestedPath, context);
      // Dereferences first, so the caller gets a runtime value rather than a reference.
      return result.dereference().getRuntimeValue();
  }

  @Override
  protected SubstitutionConfig[] getSubstitutionConfigs(EvalPath evalPath, AppianScriptContext context, Tree[] params) {
    int mockDefCount = params.length - 1;
    // A keyword on the last parameter means the caller wrote a mock where the expression belongs,
    // so it is rejected. When keywords is null, this check is skipped and each mock fails the
    // domain check below instead.
    if (keywords != null && keywords[mockDefCount] != null) {
      String notAMockId = keywords[mockDefCount];
      throw new ParseTreeException(getFunctionName() + " expects a Tree for the last parameter, not a mock '" + notAMockId + "'.")
          .inSpan(this)
          .inFunction(new Id(getFunctionName()));
    }

    List<SubstitutionConfig> substitutionConfigsList = new ArrayList<>();
    for (int i = 0; i < mockDefCount; i++) {
      Id id = (null == keywords)
          ? null
          : getMockedRuleId(keywords[i], context.getExpressionEnvironment());
      // A null id comes from a call with no keywords at all. Only the sys and fn domains may be
      // mocked.
      if ((null == id) || (!id.isDomain(Domain.SYS) && !id.isDomain(Domain.FN))) {
        throw new ParseTreeException("Can only supply a! or fn! ids as keywords. " + "Received " + id)
            .inSpan(this)
            .inFunction(new Id(getFunctionName()));
      }

      Rule preexistingRule = context.getExpressionEnvironment().getRuleRepository().getRuleById(id);
      if (preexistingRule != null) {
        // Clears a value already held by the registered rule, so that value cannot stand in for
        // the mock during this evaluation.
        if (preexistingRule.getValue() != null) {
          preexistingRule.setValue(null);
        }
      }

      Tree originalTree = params[i];
      // The mock tree is deferred rather than evaluated, and bound to a path keyed by the mocked
      // id and to the VARIANT type, so it runs only when the substituted rule or function is
      // called.
      Tree mockedDefinition = originalTree.defer(evalPath.insideSubstitutedFunction().addKeyword(id.getKey()), context, Type.VARIANT);

      substitutionConfigsList.add(new SubstitutionConfig(id, mockedDefinition));
    }

    return substitutionConfigsList.toArray(new SubstitutionConfig[0]);
  }

  /**
   * Maps a keyword to the id to substitute. If rule evolution metadata gives a UUID for the key,
   * the id of the rule stored under that UUID is used in place of the parsed id.
   */
  private Id getMockedRuleId(String ruleId, ExpressionEnvironment expressionEnvironment) {
    Id id = new Id(ruleId);

    String evolvedRuleUuid = expressionEnvironment.getEvolutionMetadataProviders()
        .getRuleEvolutionMetadataProvider()
        .getUuid(id.getKey());
    if (evolvedRuleUuid != null) {
      Rule evolvedRule = expressionEnvironment.getRuleRepository().getRuleByUuid(evolvedRuleUuid);
      return evolvedRule.getId();
    }

    return id;
  }

  @Override
  protected Rule getRuleReplacement(Rule originalRule, Tree mockedDefinition, AppianScriptContext context) {
    return new MockRule(mockedDefinition, context, originalRule);
  }

  /**
   * Plugin functions get MockPluginFunction. Built-in ones get MockBuiltInFunction, which needs
   * the original as a Function, hence the cast.
   */
  @Override
  protected Function getFunctionReplacement(Id id, Tree mockedDefinition, AppianScriptContext context,
      Evaluable originalFunction, boolean isPlugin) {
    return isPlugin ? new MockPluginFunction(mockedDefinition, context, originalFunction, id)
        : new MockBuiltInFunction(mockedDefinition, context, (Function) originalFunction, id);
  }

  /**
   * Makes an instance that shares this source, id and args but is bound to the given path and
   * context.
   */
  @Override
  protected Tree defer0(EvalPath evalPath, AppianScriptContext context) {
    return new EvalWithMocks(evalPath, context, source, id, args);
  }

}
