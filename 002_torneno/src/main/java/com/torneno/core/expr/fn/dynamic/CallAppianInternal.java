/*
 * Turns its first argument into something callable, either a type or a resolved function or rule
 * id. It then converts the optional second argument into positional or keyword arguments and
 * invokes the target. Every path ends in the private eval, which wraps the call in reevaluation
 * metrics and a synthetic function frame for FN_ID.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * INTERNAL ONLY:
 * 
 * Calls a type or a function/rule reference with the given arguments, passed either as a list
 * (positional arguments) or as a dictionary (keyword arguments).
 */
public final class CallAppianInternal extends Function {

  public static final String FN_NAME = "call_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 2);

    final Evaluable function;
    // A type value is wrapped in TypeEvaluable so it can be called the same way as a function.
    if (Type.TYPE.equals(value[0].getType())) {
      function = new TypeEvaluable<Type>((Type) value[0].getValue());
    } else {
      final Id functionId = Type.ID_REFERENCE.castStorage(value[0].dereference(), context);
      // A first argument that casts to a null id reference is rejected with the looping-function
      // error code.
      if (functionId == null) {
        throw new ExpressionRuntimeException(ErrorCode.LOOPING_FUNCTION_NON_RULE_OF_FUNCTION_DOMAIN);
      }
      function = DefaultEvaluable.resolve(functionId, context);
    }

    // One argument, or a null second argument, means the target is called with no arguments.
    if (value.length == 1 || value[1].isNull()) {
      return eval(function, null, new Value[0], context, evalPath);
    }

    // if no args, an empty list was passed in, which is just like no args, so we're ok with this.
    Value arguments = value[1].getRuntimeValue();
    final Type argumentsType = arguments.getType();
    // A dictionary becomes keyword arguments, passed as parallel arrays of its field keys and
    // field values.
    if (Type.DICTIONARY.equals(argumentsType)) {
      Dictionary args = (Dictionary) arguments.getValue();
      return eval(function, args.getFieldKeys(), args.getFields(), context, evalPath);
    } else if (!argumentsType.isListType()) {
      throw new ExpressionRuntimeException("Expected array (positional arguments) or dictionary (keyword arguments) but got " + argumentsType);
    }

    final Type itemsType = argumentsType.typeOf();
    final Object[] argumentsArray = (Object[]) arguments.getValue();

    Value[] args;
    // A list of variant already holds Value elements. Any other list type holds raw elements, so
    // each one is wrapped with the list's element type; for example, a list of two integers
    // becomes two integer Values.
    if (Type.LIST_OF_VARIANT.equals(argumentsType)) {
      args = (Value[]) argumentsArray;
    } else {
      args = new Value[argumentsArray.length];
      for (int i = 0; i < args.length; i++) {
        args[i] = itemsType.valueOf(argumentsArray[i]);
      }
    }

    return eval(function, null, args, context, evalPath);
  }

  private final Value eval(Evaluable fn, String[] keywords, Value[] value, AppianScriptContext context, EvalPath evalPath) throws ScriptException {

    ReevaluationMetrics.Kind metricsKind = fn.getMetricsKind();
    String metricsName = fn.getMetricsName();
    ReevaluationMetrics.startCallAppianInternal(metricsKind, metricsName);
    context.pushSyntheticFunctionEval(FN_ID);
    // The finally block pops the synthetic frame and stops the metrics even if the call throws,
    // undoing the setup in reverse order.
    try {
      return fn.eval(evalPath, keywords, value, context);
    } finally {
      context.popSyntheticFunctionEval();
      ReevaluationMetrics.stop(metricsKind, metricsName);
    }
  }
}
