package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A variant of eval() used for interface invocations in xray. The first argument is the freeform rule to
 * evaluate as, and the final argument is the code block evaluated as that rule's body.
 */
public class EvalInterfaceInvocationForXray extends Eval {
  public static final String FN_NAME = "evalInterfaceInvocationForXray";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final Logger LOG = LoggerFactory.getLogger(EvalInterfaceInvocationForXray.class);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new EvalInterfaceInvocationForXray();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new EvalInterfaceInvocationForXray(source, id, args);
      }
    };
  }

  public EvalInterfaceInvocationForXray() {
    super(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public EvalInterfaceInvocationForXray(TokenText source, Id id, Args args) {
    super(source, id, args);
  }

  protected EvalInterfaceInvocationForXray(EvalInterfaceInvocationForXray copy, Type castType) {
    super(copy, castType);
  }

  private EvalInterfaceInvocationForXray(EvalInterfaceInvocationForXray copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public EvalInterfaceInvocationForXray withChildren(Tree[] body) {
    return new EvalInterfaceInvocationForXray(this, body);
  }

  @Override
  public EvalInterfaceInvocationForXray withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new EvalInterfaceInvocationForXray(this, castType);
  }

  @Override
  protected String getFnName() {
    return FN_NAME;
  }

  @Override
  public boolean isSystemOnly() {
    // Unlike plain eval, this variant can only be called from system code.
    return true;
  }

  @Override
  protected AppianBindings getBindings(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {
    // Bindings include all parameters except for the first argument (which is the freeform rule to evaluate as).
    Tree[] bodyWithoutRuleTree = Arrays.copyOfRange(body, 1, body.length);
    return super.getBindings(evalPath, context, bodyWithoutRuleTree);
  }

  @Override
  protected Id[] getKeywords(Tree[] body) {
    // body here is the array without the rule. With four arguments (rule, a, b, expr), length is
    // 3, keywords[3] is the keyword of expr, and the loop reads keywords[1] and keywords[2].
    final int length = body.length;
    if (keywords != null && keywords[length] != null) {
      final String badKeyword = keywords[length];
      throw new ParseTreeException(getFnName() + " expects a Tree variable, not a definition of local variable '"
          + badKeyword + "'.").inSpan(this).inFunction(new Id(getFnName()));
    }
    Set<Id> keywordIds = new LinkedHashSet<>();
    // Start at index 1 because we skip the first argument which is the freeform rule
    for (int i = 1; i < length; i++) {
      // Keyword indexes follow the full argument list, so keywords[i] belongs to
      // bodyWithoutRuleTree[i - 1].
      Id id = keywords != null && i < keywords.length ? new Id(keywords[i]) : null;
      if (id == null || id.isDefaultDomain()) {
        throw new ParseTreeException("Cannot define variable without domain").inSpan(this).inFunction(new Id(getFnName()));
      }
      if (!keywordIds.add(id)) {
        throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE_LOCAL, new Object[] { id })
          .inSpan(this)
          .inFunction(new Id(getFnName()));
      }
    }
    // Ids are unique here, so the size equals the binding count, for example 2 in the
    // four-argument case, matching bodyWithoutRuleTree[0..1].
    return keywordIds.toArray(new Id[keywordIds.size()]);
  }

  /** Evaluates the parameters under the provided scope. Assumes ruleToEvaluateAs is a freeform rule, and the last parameter is a code block to be evaluated under the freeform rule context */
  @Override
  protected Value getExpressionToEvaluate(Tree[] body, EvalPath evalPath,
      AppianScriptContext context) throws ScriptException {

    // Evaluate the first argument to get the freeform rule to evaluate as.
    Tree ruleToEvaluateAs = Type.PARSE_TREE.castStorage(body[0].eval(evalPath, context), context);
    // The order is: bindings (from eval0), then the rule, then the code block. A failure in an
    // earlier step stops the later ones.
    Tree finalEvaluableTree;
    Value evaluatedFinalArgument = null;
    try {
      evaluatedFinalArgument = body[body.length - 1].eval(evalPath, context);
      finalEvaluableTree = Type.PARSE_TREE.castStorage(evaluatedFinalArgument, context);
    } catch (Exception e) {
      // evaluatedFinalArgument is still null when the evaluation itself threw, as opposed to the
      // cast to a parse tree.
      LOG.info("EvalInterfaceInvocationForXray expected a parse tree as its final argument. Instead got: " +
          (evaluatedFinalArgument == null ? "null" : evaluatedFinalArgument.getType().toString()));
      // The exception is only logged here and is then rethrown unchanged.
      throw e;
    }

    // Rebuild the freeform rule with the final argument as its parse
    if (ruleToEvaluateAs instanceof FreeformRule) {
      FreeformRule freeformRule = (FreeformRule) ruleToEvaluateAs;
      // The freeform rule's definition is kept and only its parse is replaced with the code block.
      Rule interfaceRule = new Rule.RuleBuilder(freeformRule.getRule(evalPath, context))
        .setParse(ParseFactory.create(finalEvaluableTree, context.getExpressionEnvironment()))
        .build();
      // The result is a parse tree, so eval0 goes on to evaluate the rebound rule with the
      // bindings.
      return Type.PARSE_TREE.valueOf(((FreeformRule) ruleToEvaluateAs).withBoundRule(interfaceRule));
    }
    String errorMessage =
        "EvalInterfaceInvocationForXray expected a freeform rule as its first argument but instead got: " +
            ruleToEvaluateAs.getClass();
    // Any first argument that is not a FreeformRule is rejected, even if it is another kind of
    // tree.
    LOG.info(errorMessage);
    throw new AppianScriptException(errorMessage);
  }
}
