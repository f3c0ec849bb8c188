package com.torneno.core.expr.server.fn.designview;

import com.appian.core.base.Assume;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.LazyParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelTokenList;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.exprdesigner.generation.BaseExpressionBuilder;
import com.torneno.exprdesigner.generation.ExpressionBuilder;
import com.torneno.exprdesigner.generation.ExpressionBuilderFactory;
import com.torneno.exprdesigner.util.ExpressionTokensIndenter;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;

/**
 * This function will return a string of the expression
 * represented by a given ParseModel.
 */
public class ParseModelToExpression extends Function {
  public static final String FN_NAME = "parseModelToExpression_appian_internal";
  private static final String VALUE_CANNOT_BE_NULL = "Parameter value should not be null.";
  private static final String ASSIGNMENT = Lex.Token.ASSIGN.getText();

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    Preconditions.checkNotNull(value, VALUE_CANNOT_BE_NULL);
    // Takes one to four arguments. The first is the model. Then come optional booleans, read by
    // position: isolate, instrument, instrument passthrough. Any that are omitted stay false.
    super.check(value, 1, 4);

    // A null model gives a null string rather than an error.
    if (Value.isNull(value[0])) {
      return Type.STRING.nullValue();
    }

    final ParseModel parseModelNode = new LazyParseModel(value[0]);

    boolean isolateExpression = false;
    boolean instrumentExpression = false;
    boolean instrumentPassthroughExpression = false;

    if (value.length >= 2) {
      isolateExpression = getBooleanValue(value[1]);
    }

    if (value.length >= 3) {
      instrumentExpression = getBooleanValue(value[2]);
    }

    if (value.length >= 4) {
      instrumentPassthroughExpression = getBooleanValue(value[3]);
    }

    // BUILD THE EXPRESSION AND RETURN IT
    String expression = getExpression(parseModelNode, isolateExpression, instrumentExpression, instrumentPassthroughExpression);

    // Strip out the assignment (and trailing whitespace) if this is a rule input with a custom name.
    if (isKeywordedRuleInput(parseModelNode)) {
      expression = removeAssignmentTokens(expression);
    }

    return Type.STRING.valueOf(expression);
  }

  /**
   * @param parseModelNode The ParseModelDetails logic element's ParseModel object.
   * @return String - string of the expression represented by the given ParseModel
   */
  public static String getExpression(ParseModel parseModelNode) {
    // A node with fewer than two token lists returns its raw value. Otherwise it is rebuilt as an
    // isolated expression with no instrumentation.
    if (parseModelNode.getTokens().size() >= 2) {
      return getExpression(parseModelNode, true, false, false);
    } else {
      return parseModelNode.getValue();
    }
  }

  /**
   * A variant is unwrapped once. Any non-boolean value throws instead of being coerced.
   */
  protected static boolean getBooleanValue(Value value) {
    // Break down a value to obtain a boolean var
    if (value.getLongType() == AppianTypeLong.VARIANT) {
      value = value.getRuntimeValue(); // unwrap the variant
    }
    if (!AppianTypeLong.BOOLEAN.equals(value.getLongType())) {
      throw new UncheckedScriptException("parsemodeltoexpression_appian_internal expected a boolean variable as the 2nd parameter.");
    }
    return value.booleanValue();
  }

  private static String getExpression(ParseModel node, boolean isolateExpression, boolean instrumentExpression, boolean instrumentPassthroughExpression) {
    // Call the ExpressionBuilder's appendModel() method, passing it the ParseModel and the parameters
    // Let the ExpressionBuilderFactory choose the proper builder (based upon parse model node type).
    BaseExpressionBuilder expressionBuilder = ExpressionBuilderFactory.getExpressionBuilder(node.getType());
    // The node is always marked as the root of the build, whatever options follow.
    ExpressionBuilder.Options options = ExpressionBuilder.Options.set().markAsRootNode();
    if (isolateExpression) {
      // When isolating, every line's indentation is reduced by the root's own indentation, so the
      // fragment does not keep the indentation of its old position.
      ExpressionTokensIndenter indenter = new ExpressionTokensIndenter(node);
      String indentation = indenter.readRootIndentation();
      if (!Strings.isNullOrEmpty(indentation)) {
        options.reduceIndentBy(indentation);
      }
      options.isolateExpression();
    }
    if (instrumentExpression) {
      options.instrumentExpression();
    }
    if (instrumentPassthroughExpression) {
      options.instrumentPassthrough();
    }
    StringBuilder expression = new StringBuilder();
    // The static type for the returned builder of the factory method is different than that of the builder that was requested, hence the suppress.
    @SuppressWarnings("unchecked") ExpressionBuilder<ParseModel> builder = (ExpressionBuilder<ParseModel>) expressionBuilder;
    builder.appendModel(expression, node, options);
    return expression.toString();
  }

  /**
   * Removes every token up to and including the first assignment, then any whitespace that follows
   * it. What remains is only the value part of the keyworded input.
   */
  private static String removeAssignmentTokens(String expressionStr) {
    ParseModelTokenList tokens = ParseModelUtils.getTokens(expressionStr);
    int index = tokens.getIndexOfByType(TokenText.TokenTextType.ASSIGNMENT);
    // A keyworded rule input is expected to have an ASSIGNMENT token.
    // It is a programmer error if one does not exist.
    Assume.that(index > 0);
    // Remove the assignment and the following whitespace
    tokens = tokens.removeFirst(index + 1);
    tokens = tokens.removeWhile(ParseModelUtils.IS_WHITESPACE);
    return tokens.toString(true);
  }

  private static boolean isKeywordedRuleInput(ParseModel parseModel) {
    List<List<String>> tokens = parseModel.getTokens();
    // Only the first token list is searched for the assignment text. The short-circuit means
    // tokens.get(0) is reached only for rule inputs that have an element name.
    return parseModel.isRuleInput() && !Strings.isNullOrEmpty(parseModel.getElementName()) && tokens.get(0).contains(ASSIGNMENT);

  }
}
