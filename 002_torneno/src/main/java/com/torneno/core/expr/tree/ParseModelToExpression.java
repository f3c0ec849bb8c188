/*
 * Converts a parse model dictionary back into expression text. The first argument is deserialized
 * into a ParseModel. Up to three optional boolean arguments turn on isolation, instrumentation and
 * passthrough instrumentation in the builder chosen by the model's type. When the model is a
 * keyworded rule input, the leading keyword and assignment are removed from the built text, and
 * the result is returned as a string value.
 */
package com.torneno.core.expr.tree;

import com.appian.core.base.Assume;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.DictionaryToParseModelDeserializer;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelTokenList;
import com.torneno.exprdesigner.ParseModelUtils;
import com.torneno.exprdesigner.generation.BaseExpressionBuilder;
import com.torneno.exprdesigner.generation.ExpressionBuilder;
import com.torneno.exprdesigner.generation.ExpressionBuilderFactory;
import com.torneno.exprdesigner.util.ExpressionTokensIndenter;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

public class ParseModelToExpression extends Function {

  private static final String VALUE_CANNOT_BE_NULL = "Parameter value should not be null.";
  /**
   * The assignment token's text, looked for in the model's first token list to detect a keyworded
   * rule input.
   */
  private static final String ASSIGNMENT = Lex.Token.ASSIGN.getText();

  @Override
  public Value eval(EvalPath evalPath, Value[] paramValues, AppianScriptContext context) throws ScriptException {
    Preconditions.checkNotNull(paramValues, VALUE_CANNOT_BE_NULL);
    super.check(paramValues, 1, 4);

    ParseModel parseModel = getParseModel(paramValues[0], context);

    boolean isolateExpression = false;
    boolean instrumentExpression = false;
    boolean instrumentPassthroughExpression = false;

    // Each flag is read only when its argument is present and otherwise stays false; for example,
    // two arguments set isolateExpression alone.
    if (paramValues.length >=2) {
      isolateExpression = getBooleanValue(paramValues[1]);
    }
    if (paramValues.length >=3) {
      instrumentExpression = getBooleanValue(paramValues[2]);
    }
    if (paramValues.length >= 4) {
      instrumentPassthroughExpression = getBooleanValue(paramValues[3]);
    }

    String expression = getExpression(parseModel, isolateExpression, instrumentExpression,
            instrumentPassthroughExpression);

    //a keyworded rule input includes the keyword and the assignment operator; strip them
    if (isKeywordedRuleInput(parseModel)) {
      expression = removeAssignmentTokens(expression);
    }
    return Type.STRING.valueOf(expression);
  }

  protected static boolean getBooleanValue(Value value) throws ScriptException {
    // A variant is unwrapped to its runtime value first. Anything that is then not boolean fails
    // with a ScriptException, and the same message is used for each of the three flag arguments.
    if (value.getLongType() == AppianTypeLong.VARIANT) {
      value = value.getRuntimeValue();
    }
    if (value.getLongType() != AppianTypeLong.BOOLEAN) {
      throw new ScriptException("parsemodeltoexpression_appian_internal expected a boolean variable as the 2nd parameter.");
    }

    return value.booleanValue();
  }

  /**
   *
   * @param node the expression model
   * @param isolateExpression - when true, returns just the TreeNode, stripped of any keywords or assignment token
   * @param instrumentExpression - when true, applies instrumentation to the expression being passed in
   * @param instrumentPassthroughExpression  - when true, applies instrumentation to the passthrough portion of the expression being passed in
   * @return string representation of the expression
   */
  private static String getExpression(ParseModel node, boolean isolateExpression, boolean instrumentExpression,
          boolean instrumentPassthroughExpression) {
    // The builder is chosen by the model's type, and the options always mark the model as the root
    // node.
    BaseExpressionBuilder expressionBuilder = ExpressionBuilderFactory.getExpressionBuilder(node.getType());
    ExpressionBuilder.Options options = ExpressionBuilder.Options.set().markAsRootNode();
    if (isolateExpression) {
      // When isolating, the model's own indentation is measured and passed to reduceIndentBy, but
      // only if it is not null or empty.
      ExpressionTokensIndenter indenter = new ExpressionTokensIndenter(node);
      String indentation = indenter.getIndentation();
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
    ((ExpressionBuilder) expressionBuilder).appendModel(expression, node, options);

    return expression.toString();
  }

  private static ParseModel getParseModel(Value parseModel, AppianScriptContext context) throws InvalidTypeException {
    Value<Dictionary> parseModelDictionary = Type.DICTIONARY.cast(parseModel, context);
    return DictionaryToParseModelDeserializer.fromDictionary(parseModelDictionary);
  }

  private static String removeAssignmentTokens (String expressionStr) {
      // The built text is tokenized again and everything up to and including the first assignment
      // token is dropped, followed by any leading whitespace. For example, tokens keyword, space,
      // assignment, space, body give index 2; removeFirst(3) leaves space, body, and removing
      // whitespace leaves body.
      ParseModelTokenList tokens = ParseModelUtils.getTokens(expressionStr);
      int index = tokens.getIndexOfByType(TokenText.TokenTextType.ASSIGNMENT);

      Assume.that(index > 0); // token index is position within tokenArray. need to be > 0 b/c if keyword is present, token index will be at least 2 (i.e., keyword :=)

      tokens = tokens.removeFirst(index + 1);
      tokens = tokens.removeWhile(ParseModelUtils.IS_WHITESPACE);
      return tokens.toString(true);
  }

  private static boolean isKeywordedRuleInput(ParseModel parseModel) {
    // True only for a rule input that has a non-empty element name and whose first token list
    // contains the assignment text.
    return parseModel.isRuleInput()
      && !Strings.isNullOrEmpty(parseModel.getElementName())
      && ((List) parseModel.getTokens().get(0)).contains(ASSIGNMENT);
  }
}
