package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.ExpressionTransformationState;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Dynamic evaluation of expressions. In particular, this function can be used like:
 * <ul>
 * <li><code>eval('1+1')</code></li>
 * </ul>
 * Further arguments give a list of parameter names followed by one value per name.
 */
@SuppressWarnings("unchecked")
public class Indirect extends Function { 
  public static final String FN_NAME_EVAL = "eval";
  public static final Id FN_ID_EVAL = new Id(Domain.FN, FN_NAME_EVAL);
  public static final String FN_NAME_INDIRECT = "indirect";
  public static final Id FN_ID_INDIRECT = new Id(Domain.FN, FN_NAME_INDIRECT);
  public static final String FN_NAME_EVAL_STORED = "evalStored";
  public static final Id FN_ID_EVAL_STORED = new Id(Domain.SYS, FN_NAME_EVAL_STORED);

  /**
   * When true, text expressions are parsed in stored form rather than display form, and the
   * function becomes system-only.
   */
  private final boolean presumeStoredForm;

  public Indirect() {
    this(false);
  }

  public Indirect(boolean presumeStoredForm) {
    this.presumeStoredForm = presumeStoredForm;
  }

  /**
   * Sys-only for the (special) presumeStoredForm version
   */
  @Override
  public boolean isSystemOnly () {
    return presumeStoredForm;
  }

  /**
   * Evaluates the expression given as the first argument.
   * <p>
   * If parameter names and values follow, the expression is evaluated as a rule with those parameters.
   *
   */
  @Override
  public Value eval0(final EvalPath evalPath, final String[] keywords, final Value[] value, final AppianScriptContext context) throws ScriptException {
    check(value, 1);
    Value expression = value[0];
    // A parse tree is evaluated directly only when no parameters follow; with parameters it takes
    // the text path and is converted to a string.
    if (value.length == 1 && Type.PARSE_TREE.equals(expression.getType())) { // if expression is a parse tree evaluate it as is
      Tree parseTree = (Tree) expression.getValue();
      return parseTree.eval(evalPath, context);
    } else {
      // Non-tree input is turned into text using the session and parsed again on every call.
      final Expression contents = Expression.of(expression.toString(context.getSession()), presumeStoredForm ?
          ExpressionTransformationState.STORED : ExpressionTransformationState.DISPLAY);
      if(value.length == 1) { // we don't have arguments. Evaluate as is
        Parse parse = ParseFactory.create(contents, context.getExpressionEnvironment());
        return parse.eval(evalPath, context);
      }
      else { // we have argument names in value[1]. Construct a Rule from the expression
        try {
          // The second argument holds the parameter names; a failed cast becomes a
          // FunctionException below.
          String[] ruleParameterNames = Type.LIST_OF_STRING.castStorage(value[1], context.getSession());
          // Exactly one value per name is required: for eval("a+b", {"a","b"}, 1, 2) the length is
          // 4, and 4 - 2 = 2 values match 2 names.
          if(value.length -2 != ruleParameterNames.length) {
            throw new FunctionException("Invalid length of parameters (" + (value.length -2) + ", must match parameter name list (" + ruleParameterNames.length + ")");
          }
          Value[] ruleParameters = new Value[value.length - 2];
          System.arraycopy(value, 2, ruleParameters, 0, ruleParameters.length);

          int length = ruleParameterNames.length;
          Id[] parameterIds = new Id[length];
          for (int i = 0; i < length; i++) {
            // Each name becomes a rule-input id, so the expression refers to the parameters as
            // rule inputs.
            parameterIds[i] = new Id(Domain.RI, ruleParameterNames[i]);
          }

          Rule rule = new Rule.RuleBuilder().setRuleExpression(contents).build();
          // The expression runs as an unstored rule reported under the eval name, whichever of the
          // three names was called; keywords are passed through.
          return Rule.eval(evalPath, null, rule, context, FN_NAME_EVAL, parameterIds, null, keywords, ruleParameters);
        }
        catch(InvalidTypeException e) {
          throw new FunctionException("Invalid type: " + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * @see com.torneno.core.expr.fn.Function#eval(com.torneno.core.expr.EvalPath, com.torneno.core.expr.portable.Value[],
   * com.torneno.core.expr.AppianScriptContext)
   */
  @Override
  public Value eval(final EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Delegates with no keywords, so all arguments are positional.
    return eval(evalPath, null, value, context);
  }

}
