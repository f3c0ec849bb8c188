package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.looping.HigherOrderFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exprdesigner.EagerParseModel;
import com.torneno.exprdesigner.ParseModelDetailsVisitor;
import com.torneno.exprdesigner.ParseModelFactory;
import com.torneno.core.data.parsemodel.ParseModelToValueCdtConverter;
import com.torneno.exprdesigner.exception.InvalidFunctionException;
import com.torneno.exprdesigner.exception.InvalidParameterException;
import com.torneno.exprdesigner.exception.InvalidRuleException;
import com.torneno.exprdesigner.exception.ParseModelDetailsVisitorException;
import com.torneno.exprdesigner.exception.TooManyParametersException;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Strings;

import org.apache.log4j.Logger;

/**
 * This function returns a value that represents the
 * parse model data for the input expression.
 */
public class GetParseModelFunction extends Function {
  public static final String FN_NAME = "getparsemodel_appian_internal";
  private static final Logger LOG = Logger.getLogger(GetParseModelFunction.class);

  @SuppressWarnings("unchecked")
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // The function requires one parameter: expression text.
    // It also accepts an optional second parameter: a function or rule to be used
    // to support custom properties on parse model nodes.
    // For more information, see ParseModelDetailsVisitor.
    check(value, 1, 2);
    // The first argument is read as text. A null or empty string returns a null parse model value,
    // and nothing is parsed.
    String expr = Type.STRING.castStorage(value[0], context);

    // If expr is blank, return a null ParseModelDetails value
    if (Strings.isNullOrEmpty(expr)) {
      return ParseModelToValueCdtConverter.getParseModelCdtType().nullValue();
    }

    // This will parse the expression string into the expression tree
    Parse parse;
    try {
      parse = ParseFactory.createForDesignTime(expr);
    } catch (ScriptException e) {
      // Parse errors are rethrown as runtime errors, so the caller sees a failed evaluation rather
      // than a checked ScriptException.
      throw new ExpressionRuntimeException(e);
    }

    // Default to an empty array.
    ParseModelDetailsVisitor[] detailsVisitors = new ParseModelDetailsVisitor[] {};

    // Allow the second param to be a function or rule, convert it to
    // our representation of a ParseModelDetailsVisitor, and then use
    // that to compute details for nodes.
    if (value.length == 2) {
      Value<?> function = value[1];

      if (Value.isNull(function)) {
        throw new ExpressionRuntimeException(
            "The second parameter must not be null.");
      }

      // A null result means the second argument is not a rule or function reference. This is
      // rejected next, before anything is resolved.
      Id functionId = HigherOrderFunction.toIdReference(function, context.getTypeService());
      if (functionId == null) {
        throw new ExpressionRuntimeException(
            "The second parameter must be a valid rule or function reference.");
      }

      Evaluable<?> visitor = DefaultEvaluable.resolve(functionId, context);
      // There is at most one visitor. It is bound to this call's evalPath and context, so custom
      // node details are evaluated in the caller's context.
      detailsVisitors = new ParseModelDetailsVisitor[] { new EvaluableParseModelDetailsVisitor(visitor, evalPath, context) };
    }

    // The listed design-time exceptions pass through unchanged. Anything else is logged with its
    // stack trace and replaced by a generic design view error code, so the original message
    // appears only in the log.
    try {
      EagerParseModel model = ParseModelFactory.FACTORY.createModel(parse, detailsVisitors);
      return model.toValue();
    } catch (InvalidFunctionException | InvalidParameterException | InvalidRuleException
        | TooManyParametersException | ParseModelDetailsVisitorException e) {
      // Let these flow up the stack without modification.
      throw e;
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      throw new ExpressionRuntimeException(ErrorCode.ID_DESIGN_VIEW_UNEXPECTED_ERROR);
    }
  }

  /**
   * Adapts a resolved rule or function to ParseModelDetailsVisitor. It keeps the evalPath and
   * context of the eval call that created it.
   */
  private static final class EvaluableParseModelDetailsVisitor implements ParseModelDetailsVisitor {
    Evaluable<?> visitor;
    EvalPath evalPath;
    AppianScriptContext context;

    public EvaluableParseModelDetailsVisitor(Evaluable<?> evaluable, EvalPath evalPath, AppianScriptContext context) {
      this.visitor = evaluable;
      this.evalPath = evalPath;
      this.context = context;
    }

    /**
     * This method visits a single parse model node and returns a Dictionary representing custom details for that node.
     *
     * @param nodeDetails The dictionary representation of the node's details
     * @return A modified dictionary for the node.
     * @throws ParseModelDetailsVisitorException If this call leads to an exception while executing a logic element.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Value<Dictionary> visit(Value<Dictionary> nodeDetails) {
      try {
        // Call the logic element with 1 argument, the node details, and return the result cast as a dictionary.
        return (Value<Dictionary>) visitor.eval(evalPath, null, new Value[] {nodeDetails}, context);
      } catch (Exception e) {
        // Wrapping every failure here makes it reach eval as a ParseModelDetailsVisitorException.
        // eval rethrows that as-is instead of turning it into the generic unexpected error.
        throw new ParseModelDetailsVisitorException(e);
      }
    }
  }
}
