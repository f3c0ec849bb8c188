/*
 * Evaluates an expression through the delegated eval-with-context function, times that call in
 * milliseconds, and wraps the outcome in a record of the rule test result type. The record carries
 * the raw result, its declared and runtime type numbers from the typeOf and runtimeTypeOf
 * functions, a success flag and the elapsed time. The record type is looked up on first use and
 * then reused by the same instance.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.dynamic.EvalWithContextAppianInternal;
import com.torneno.core.expr.fn.info.RuntimeTypeOf;
import com.torneno.core.expr.fn.info.TypeOf;
import com.torneno.core.util.FluentRecord;
import com.torneno.type.cdt.RuleTestResult;

import com.torneno.core.expr.exceptions.ScriptException;

public class ExpressionRuleEvalWithContext extends Function {
  public static final String FN_NAME = "erd_evalwithcontext_appian_internal";

  private static final long serialVersionUID = 1L;

  private final EvalWithContextAppianInternal evalWithContext = new EvalWithContextAppianInternal();
  private final RuntimeTypeOf runtimeTypeOf = new RuntimeTypeOf();
  private final TypeOf typeOf = new TypeOf();
  private Type ruleTestResultType = null;

  @Override
  public final boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    Long startTime = System.currentTimeMillis();
    Value<?> result = evalWithContext.eval(evalPath, value, context);
    // Wall-clock difference; for example, a start of 1000 and an end of 1250 gives 250, which is
    // stored below as the int runtimeExecutionMs.
    Long evaluationTime = System.currentTimeMillis() - startTime;
    Value<Integer> type = typeOf.eval(evalPath, new Value[] {result}, context);
    Value<Integer> runtimeType = runtimeTypeOf.eval(evalPath, new Value[] {result}, context);
    // The success flag is true on every path that reaches here, because a ScriptException from the
    // evaluation leaves the method before any record is built.
    return FluentRecord.create(getRuleTestResultType()).put("success", Type.BOOLEAN.valueOf(Type.BOOLEAN_TRUE))
        .put("value", result).put("type", type).put("runtimeType", runtimeType)
        .put("runtimeExecutionMs", Type.INTEGER.valueOf(evaluationTime.intValue())).toValue();
  }

  private Type getRuleTestResultType() {
    if (ruleTestResultType == null) {
      ruleTestResultType = Type.getType(RuleTestResult.QNAME);
    }
    return ruleTestResultType;
  }
}
