/*
 * Lets a script call another callable, such as a type, a lambda or a function named by an id
 * reference, with its arguments given in one of three ways: a dictionary of keyword arguments, a
 * list of positional arguments, or none. The public eval resolves the callee through
 * resolveEvaluable and then unpacks the second argument. It hands both to the private eval, which
 * runs the call between the start and stop of reevaluation metrics.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.ValueWithEvalPath;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public final class CallAppianInternal extends PublicFunction {
  public static final String FN_NAME = "call_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Accepts one or two arguments: the callable, then an optional holder for its arguments.
    check(value, 1, 2);

    Evaluable function = resolveEvaluable(value[0], evalPath, context);
    // When the second argument is missing or null, control falls through to the call with an empty
    // argument array.
    if (value.length != 1 && !value[1].isNull()) {
      Value arguments = value[1].getRuntimeValue();
      Type argumentsType = arguments.getType();

      if (Type.DICTIONARY.equals(argumentsType)) {
        Dictionary args = (Dictionary) arguments.getValue();
        // Dictionary keys become keyword names and the stored field values become the arguments.
        // They are passed as parallel arrays, so {a: 1, b: 2} gives keywords [a, b] with values
        // [1, 2].
        return eval(function, args.keys().getKeys(), args.getFieldStorageValuesAsArray(), context, evalPath);
      }

      if (!argumentsType.isListType()) {
        throw new ExpressionRuntimeException(
            "Expected array (positional arguments) or dictionary (keyword arguments) but got " + argumentsType);
      }

      Type itemsType = argumentsType.typeOf();
      Object[] argumentsArray = (Object[]) arguments.getValue();
      Value[] args;

      // A list of variant already stores Value elements and is cast as is. Other list types store
      // raw objects that the loop wraps with the item type, so an integer list {4, 7} becomes two
      // integer Values.
      if (Type.LIST_OF_VARIANT.equals(argumentsType)) {
        args = (Value[]) argumentsArray;
      } else {
        args = new Value[argumentsArray.length];
        for (int i = 0; i < args.length; i++) {
          args[i] = itemsType.valueOf(argumentsArray[i]);
        }
      }
      // Positional calls pass null keywords, which tells the callee that no names are attached.
      return eval(function, null, args, context, evalPath);
    }
    return eval(function, null, new Value[0], context, evalPath);
  }

  /**
   * Checks run in this order: a type value becomes a TypeEvaluable, a lambda is used as it is, and
   * anything else is dereferenced and cast to a function id that is then resolved.
   */
  private Evaluable resolveEvaluable(Value val, EvalPath evalPath, AppianScriptContext context) {
    Type type = val.getType();

    if (Type.TYPE.equals(type)) {
      return new TypeEvaluable<>((Type) val.getValue());
    }

    if (Type.LAMBDA.equals(type)) {
      return (Evaluable) val.getValue();
    }

    Id functionId = Type.ID_REFERENCE.castStorage(val.dereference(), context);

    if (functionId == null) {
      throw new ExpressionRuntimeException(ErrorCode.LOOPING_FUNCTION_NON_RULE_OF_FUNCTION_DOMAIN);
    }

    // A value that carries its defining eval path adds that path to the current one, so the
    // system-rule checks below also take the place of definition into account.
    if (val instanceof ValueWithEvalPath) {
      EvalPath lexicalEvalPath = ((ValueWithEvalPath) val).getEvalPath();
      evalPath = evalPath.addEvalPath(lexicalEvalPath);
    }

    // Inside a system rule the lookup can find any function; elsewhere it finds public ones only.
    final FunctionRepository.SearchMode searchMode = evalPath.isInsideSysRule() ? FunctionRepository.SearchMode.ANY
        : FunctionRepository.SearchMode.PUBLIC;

    Evaluable function = DefaultEvaluable.resolve(functionId, context, searchMode);
    // A system-only function is still refused outside a system rule, even though the lookup found
    // it.
    if (function.isSystemOnly() && !evalPath.isInsideSysRule()) {
      throw new FunctionException(functionId + " cannot be called from user rule");
    }

    return function;
  }

  private Value eval(Evaluable fn, String[] keywords, Value[] value, AppianScriptContext context, EvalPath evalPath)
      throws ScriptException {
    ReevaluationMetrics.Kind metricsKind = fn.getMetricsKind();
    String metricsName = fn.getMetricsName();

    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.startHigherOrderFunctionApply(metricsKind, metricsName);

    // The finally block stops the metrics with the same kind and name even when the callee throws,
    // so every start has a matching stop.
    try {
      return fn.eval(evalPath, keywords, value, context);
    } finally {
      reevaluationMetrics.stop(metricsKind, metricsName);
    }
  }
}
