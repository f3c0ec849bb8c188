package com.torneno.core.expr;

import com.torneno.core.expr.monitoring.CallSiteInfo;

/**
 * Something that can say where in an expression it is being evaluated, for timeouts, parallel
 * scheduling and monitoring.
 */
public interface CapableOfCreatingCallSiteInfo {

  CallSiteInfo createCallSiteInfo(AppianScriptContext context, EvalPath evalPath);
}
