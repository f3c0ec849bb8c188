/*
 * Evaluates the given arguments through the internal evalwithcontext function and packages the
 * outcome as a rule test result record. eval times the inner evaluation. It then asks the typeof
 * and runtime-typeof functions about the result, using the caller's path and context. It builds
 * the record with a type that is looked up once and kept on the instance. An exception from the
 * inner evaluation propagates, so a returned record always has success set to true.
 */
package com.torneno.core.expr.server.fn.ruledesigner;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.dynamic.EvalWithContextAppianInternal;
import com.torneno.core.expr.fn.info.RuntimeTypeOf;
import com.torneno.core.expr.fn.info.TypeOf;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentRecord;
import com.torneno.services.ServiceContext;
import com.torneno.type.cdt.RuleTestResult;

/**
 * Same as {@link EvalWithContextAppianInternal}, but this function runs in a fresh AppianScriptContext built only
 * from the caller's service context, so context entries of the caller do not affect this evaluation.
 */
public class ExpressionRuleEvalWithContext extends Function {
  public static final String FN_NAME = "erd_evalwithcontext_appian_internal";
  private static final long serialVersionUID = 1L;

  private final EvalWithContextAppianInternal evalWithContext = new EvalWithContextAppianInternal();
  private final RuntimeTypeOf runtimeTypeOf = new RuntimeTypeOf();
  private final TypeOf typeOf = new TypeOf();
  /**
   * Resolved from the RuleTestResult QNAME on the first call to getRuleTestResultType and reused
   * on later calls.
   */
  private Type ruleTestResultType = null;

  @Override
  public final boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Wall-clock milliseconds around the inner evaluation only; the type lookups and record
    // building are not counted. The long difference is narrowed with intValue when it is stored in
    // the record.
    Long startTime = System.currentTimeMillis();
    Value<?> result = runEvalWithContextUsingNewContext(value, context.getServiceContext());
    Long evaluationTime = System.currentTimeMillis() - startTime;

    Value<Integer> type = typeOf.eval(evalPath, new Value[] { result }, context);
    Value<Integer> runtimeType = runtimeTypeOf.eval(evalPath, new Value[] { result }, context);

    return FluentRecord.create(getRuleTestResultType())
        .put("success", Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE))
        .put("value", result)
        .put("type", type)
        .put("runtimeType", runtimeType)
        .put("runtimeExecutionMs", Type.INTEGER.valueOf(evaluationTime.intValue()))
        .toValue();
  }

  private Value<?> runEvalWithContextUsingNewContext(Value[] value, ServiceContext serviceContext)
      throws ScriptException {
    AppianScriptContext newContext = AppianScriptContextBuilder.init().serviceContext(serviceContext).build();
    // Starts from EvalPath.init() instead of the caller's path, to match the fresh context built
    // above.
    return evalWithContext.eval(EvalPath.init(), value, newContext);
  }
  
  private Type getRuleTestResultType() {
    if (ruleTestResultType == null) {
      ruleTestResultType = Type.getType(RuleTestResult.QNAME);
    }
    return ruleTestResultType;
  }
}
