/*
 * Turns a parse-model record back into expression text. eval casts the first argument to the
 * parse-model CDT type and converts it to an EagerParseModel. It then reads up to three optional
 * boolean flags (isolate, instrument, instrument passthrough) and builds the text with the builder
 * chosen for the node's type. For a keyworded rule input, the leading name and assignment tokens
 * are then stripped so only the value expression remains. The public single-argument getExpression
 * offers the same conversion to other code.
 */
package com.torneno.core.expr.fn.designview;

import com.appian.core.base.Assume;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.fn.Function;
import com.torneno.exprdesigner.CdtToParseModelConverter;
import com.torneno.exprdesigner.EagerParseModel;
import com.torneno.core.data.parsemodel.ParseModelToValueCdtConverter;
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

  public static final String FN_NAME = "parseModelToExpression_appian_internal";
  
  private static final String VALUE_CANNOT_BE_NULL = "Parameter value should not be null.";
  private static final String ASSIGNMENT = Lex.Token.ASSIGN.getText();

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // A null argument array fails here with Guava's NullPointerException, before the count check.
    Preconditions.checkNotNull(value, VALUE_CANNOT_BE_NULL);
    // One to four arguments; only the parse model is required, and each missing flag stays false.
    super.check(value, 1, 4);
    EagerParseModel parseModel = getParseModel(value[0], context);
    boolean isolateExpression = false;
    boolean instrumentExpression = false;
    boolean instrumentPassthroughExpression = false;
    if(value.length >= 2) { // Value not provided, isolate will not occur, returns entire expression.
      isolateExpression = getBooleanValue(value[1]);
    }
    if(value.length >= 3) { // Value not provided, instrumentation will not occur
      instrumentExpression = getBooleanValue(value[2]);
    }
    if(value.length >= 4) { // Value not provided, instrumentation will not occur
      instrumentPassthroughExpression = getBooleanValue(value[3]);
    }
    String expression = getExpression(parseModel, isolateExpression, instrumentExpression,
        instrumentPassthroughExpression);
    // Stripping runs on the finished string, after all builder options have been applied.
    if(isKeywordedRuleInput(parseModel)) {
      expression = removeAssignmentTokens(expression);
    }
    return Type.STRING.valueOf(expression);
  }
  
  /**
   * Converts a parse model to an expression.
   */
  public static String getExpression(Value parseModelNode) {
    EagerParseModel parseModel = CdtToParseModelConverter.getInstance().create(parseModelNode);
    // A node with fewer than two token entries skips the builder and returns its stored value;
    // larger nodes are always built in isolated form.
    if (parseModel.getTokens().size() >= 2) {
      return getExpression(parseModel, true, false, false);
    } 
    return parseModel.getValue(); 
  }
  
  /**
   * A variant argument is unwrapped first, so a boolean passed through a variant is accepted; any
   * other type throws a ScriptException.
   */
  protected static boolean getBooleanValue(Value value) throws ScriptException {
    if (value.getLongType() == AppianTypeLong.VARIANT) {
      value = value.getRuntimeValue();
    }
    if(!AppianTypeLong.BOOLEAN.equals(value.getLongType())) {
      throw new ScriptException("parsemodeltoexpression_appian_internal expected a boolean variable as the 2nd parameter.");
    }
    return value.booleanValue();
  }
  
  private static String getExpression(EagerParseModel node, boolean isolateExpression, boolean instrumentExpression,
      boolean instrumentPassthroughExpression) {
    // The builder is chosen by node type, and the root-node option is always set.
    BaseExpressionBuilder expressionBuilder = ExpressionBuilderFactory.getExpressionBuilder(node.getType());
    ExpressionBuilder.Options options = ExpressionBuilder.Options.set().markAsRootNode();

    // When isolating, the root's leading indentation is read and passed to reduceIndentBy; a null
    // or empty indentation leaves the options unchanged.
    if (isolateExpression) {
      ExpressionTokensIndenter indenter = new ExpressionTokensIndenter(node);
      String indentation = indenter.readRootIndentation();

      if (!Strings.isNullOrEmpty(indentation)) {
        options.reduceIndentBy(indentation);
      }
      options.isolateExpression();
    }
    if(instrumentExpression) {
      options.instrumentExpression();
    }
    if(instrumentPassthroughExpression) {
      options.instrumentPassthrough();
    }

    StringBuilder expression = new StringBuilder();
    ((ExpressionBuilder) expressionBuilder).appendModel(expression, node, options);
    
    return expression.toString();
  }

  /**
   * Deserialize the parseModel value into a Java object.
   * @throws InvalidTypeException 
   */
  private static EagerParseModel getParseModel(Value value, AppianScriptContext context) throws InvalidTypeException {
    // The argument is cast to the parse-model record type first, so the converter always receives
    // that record shape.
    Value<?> parseModelRecord = ParseModelToValueCdtConverter.getParseModelType().cast(value, context);
    return CdtToParseModelConverter.getInstance().create(parseModelRecord);
  }
  
  /**
   * Remove the initial assignment tokens from the expression string supplied.
   */
  private static String removeAssignmentTokens(String expressionStr) {
    // Remove initial assignment and following whitespace
    ParseModelTokenList tokens = ParseModelUtils.getTokens(expressionStr);
    // The assignment must exist and must not be the first token, since a name precedes it.
    // Example: tokens [name, ASSIGN, " ", value] give index 1, removeFirst(2) drops the name and
    // the assignment, and removeWhile drops the space, leaving value.
    int index = tokens.getIndexOfByType(TokenText.TokenTextType.ASSIGNMENT);
    Assume.that(index > 0);
    tokens = tokens.removeFirst(index+1); 
    tokens = tokens.removeWhile(ParseModelUtils.IS_WHITESPACE);
    // Return updated expression string
    return tokens.toString(true);
  }
  
  private static boolean isKeywordedRuleInput(EagerParseModel parseModel) {
    // All three conditions must hold: a rule input, a non-empty element name, and the assignment
    // text in the first token group. The raw List cast is needed because get(0) is not statically
    // a List.
    return parseModel.isRuleInput() && !Strings.isNullOrEmpty(parseModel.getElementName()) &&
        ((List) parseModel.getTokens().get(0)).contains(ASSIGNMENT);
  }

}
