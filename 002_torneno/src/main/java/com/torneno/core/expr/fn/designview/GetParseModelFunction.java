/*
 * Parses an expression string into an eager parse model and returns its value form. A
 * caller-supplied rule or function can optionally enrich each node's details. With one argument no
 * visitors are used. With a second, the argument is resolved to an Id and then an Evaluable,
 * wrapped in the nested visitor class, and passed to the parse model factory. A null or empty
 * expression yields the parse-model type's null value without parsing. Platform runtime exceptions
 * propagate as they are, while any other exception is logged and replaced with a design-view error
 * code.
 */
package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.looping.HigherOrderFunction;
import com.torneno.exprdesigner.EagerParseModel;
import com.torneno.exprdesigner.ParseModelDetailsVisitor;
import com.torneno.exprdesigner.ParseModelFactory;
import com.torneno.core.data.parsemodel.ParseModelToValueCdtConverter;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Strings;

import com.torneno.core.expr.exceptions.ScriptException;

import org.apache.log4j.Logger;

public class GetParseModelFunction extends Function {
  
  public static final String FN_NAME = "getparsemodel_appian_internal";
  private static final Logger LOG = Logger.getLogger(GetParseModelFunction.class);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Accepts one or two arguments.
    check(value, 1, 2);
    String expression = Type.STRING.castStorage(value[0], context);
    if (Strings.isNullOrEmpty(expression)) {
      return ParseModelToValueCdtConverter.getParseModelType().nullValue();
    }
    ParseModelDetailsVisitor[] detailsVisitors;
    if(value.length == 2) {
      Value<?> function = value[1];
      // A null second argument is rejected before resolution. A value that toIdReference cannot
      // turn into a reference is rejected with its own message.
      if(Value.isNull(function)) {
        throw new ExpressionRuntimeException("The second parameter must not be null.");
      }
      Id functionId = HigherOrderFunction.toIdReference(function, context.getTypeService());
      if(functionId == null) {
        throw new ExpressionRuntimeException("The second parameter must be a valid rule or function reference.");
      }
      // Resolution happens once here, so every node visit reuses the same Evaluable.
      Evaluable<?> visitor = DefaultEvaluable.resolve(functionId, context);
      detailsVisitors = new ParseModelDetailsVisitor[]{new EvaluableParseModelDetailsVisitor(visitor, evalPath, context)};
    } else {
      // An empty array rather than null, so the factory always receives a visitor array.
      detailsVisitors = new ParseModelDetailsVisitor[0];
    }
    try {
      EagerParseModel model = ParseModelFactory.FACTORY.createModelFromExpression(expression, detailsVisitors);
      return model.toValue();
    } catch (AppianRuntimeException ae) {
      throw ae;
    } catch(final Exception e) {
      LOG.warn(e.getMessage(), e);
      throw new ExpressionRuntimeException(ErrorCode.ID_DESIGN_VIEW_UNEXPECTED_ERROR);
    }
  }
  
  /**
   * Adapts an Evaluable to ParseModelDetailsVisitor by capturing the outer call's evaluation path
   * and context, so each node is evaluated in the same context as the parsing call.
   */
  private static final class EvaluableParseModelDetailsVisitor implements ParseModelDetailsVisitor {
    
    Evaluable<?> visitor;
    EvalPath evalPath;
    AppianScriptContext context;
    public EvaluableParseModelDetailsVisitor(Evaluable<?> evaluable, EvalPath evalPath, AppianScriptContext context) {
      this.visitor=evaluable;
      this.evalPath = evalPath;
      this.context = context;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Value<Dictionary> visit(Value<Dictionary> nodeDetails) {
      try {
        // The node details are passed as the single argument, and the result is cast unchecked to
        // a dictionary value. A checked ScriptException is wrapped in ExpressionRuntimeException
        // because visit cannot declare it.
        return (Value<Dictionary>) visitor.eval(evalPath, null, new Value[] { nodeDetails }, context);
      } catch (ScriptException e) {
        throw new ExpressionRuntimeException(e);
      }
    }
  }

}
