/*
 * Registers the functions that evaluate expressions, rules and evaluation paths at run time,
 * binding each name to a new instance. Most keys are literal strings or FN_ID constants. The
 * trace-id function is the only one keyed by an Id built from Domain.SYS and a name constant.
 */
package com.torneno.core.expr.fn.modules.core;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.dynamic.CallAppianInternal;
import com.torneno.core.expr.fn.dynamic.ContextHasAttribute;
import com.torneno.core.expr.fn.dynamic.CountIf;
import com.torneno.core.expr.fn.dynamic.DecodeEvalPath;
import com.torneno.core.expr.fn.dynamic.EncodedEvalPathFunction;
import com.torneno.core.expr.fn.dynamic.EvalWithContextAppianInternal;
import com.torneno.core.expr.fn.dynamic.EvalWithContextWithAsync;
import com.torneno.core.expr.fn.dynamic.EvalWithTimeout;
import com.torneno.core.expr.fn.dynamic.GetParentRuleUuid;
import com.torneno.core.expr.fn.dynamic.GetParentRuleVariables;
import com.torneno.core.expr.fn.dynamic.GetRuleInputsAppianInternal;
import com.torneno.core.expr.fn.dynamic.GetTraceIdFromContext;
import com.torneno.core.expr.fn.dynamic.Indirect;
import com.torneno.core.expr.fn.dynamic.SumIf;
import com.torneno.core.expr.fn.dynamic.Trace;
import com.torneno.core.expr.fn.dynamic.Uuid;
import com.torneno.core.expr.tree.GenericFunctionRepository;

/**
 * Registers the functions that evaluate expressions and rules given at run time.
 */
public class DynamicFunctions implements FunctionModule {

  @Override
  public void registerFunctions(GenericFunctionRepository repository) {
    repository.register("countif", new CountIf());
    // eval and indirect are two names for Indirect, and each gets its own instance.
    repository.register("eval", new Indirect());
    repository.register("indirect", new Indirect());
    // Map is written with its full package name to select the dynamic package's class.
    // InfoFunctions imports a different Map from the info package.
    repository.register("map", new com.torneno.core.expr.fn.dynamic.Map());
    repository.register("sumif", new SumIf());
    repository.register("trace", new Trace());
    repository.register("getruleinputs_appian_internal", new GetRuleInputsAppianInternal());
    repository.register(GetParentRuleUuid.FN_ID, new GetParentRuleUuid());
    repository.register(GetParentRuleVariables.FN_ID, new GetParentRuleVariables());
    repository.register("call_appian_internal", new CallAppianInternal());
    repository.register(EncodedEvalPathFunction.FN_ID, new EncodedEvalPathFunction());
    repository.register(DecodeEvalPath.FN_ID, new DecodeEvalPath());
    repository.register("uuid_appian_internal", new Uuid());
    repository.register(ContextHasAttribute.FN_ID, new ContextHasAttribute());
    repository.register(EvalWithContextAppianInternal.FN_ID, new EvalWithContextAppianInternal());
    repository.register(EvalWithContextWithAsync.FN_ID, new EvalWithContextWithAsync());
    repository.register(EvalWithTimeout.FN_ID, new EvalWithTimeout());
    // This call passes an Id made from Domain.SYS and FN_NAME instead of a plain string, so its
    // key carries the SYS domain explicitly.
    repository.register(new Id(Domain.SYS, GetTraceIdFromContext.FN_NAME), new GetTraceIdFromContext());
  }
}
