/*
 * Reports illegal-state metrics to the expressions monitor's observer on demand, taking either one
 * state name with an optional message or a list of state names.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.monitoring.IllegalStatesMetricsObserver;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class TriggerIllegalStates extends Function {

  public static final String FN_NAME = "triggerIllegalStates";
  /**
   * FN_ID pairs the function name with the SYS domain.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value<Integer> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // With no arguments nothing is observed and the result is FALSE.
    if (value.length == 0) {
      return Value.FALSE;
    }
    Value<?> illegalStateToTrigger = value[0];
    IllegalStatesMetricsObserver illegalStatesMetricsObserver = context.getExpressionEnvironment().getExpressionsMonitor()
        .getIllegalStatesMetricsObserver();
    if (Type.STRING.equals(illegalStateToTrigger.getType())) {
      String illegalState = (String) illegalStateToTrigger.getValue();
      // A second argument is turned into the message with toString; any further arguments are
      // ignored.
      String message = value.length <= 1 ? null : value[1].toString();
      observeIllegalState(context, evalPath, illegalState, message, illegalStatesMetricsObserver);
    } else if (Type.LIST_OF_STRING.equals(illegalStateToTrigger.getType())) {
      String[] illegalStates = (String[]) illegalStateToTrigger.getValue();
      for (String state : illegalStates) {
        observeIllegalState(context, evalPath, state, null, illegalStatesMetricsObserver);
      }
    }
    return Value.TRUE;
  }

  private void observeIllegalState(AppianScriptContext context, EvalPath evalPath, String illegalState, String message,
      IllegalStatesMetricsObserver observer) {
    IllegalStateMetric metric = IllegalStateMetric.valueOf(illegalState);
    CallSiteInfo callSiteInfo = createCallSiteInfo(context, evalPath);
    // The message "Exception" makes the observer receive a new Exception instead of text, as with
    // triggerIllegalStates(state, "Exception").
    if ("Exception".equals(message)) {
      observer.observe(metric, callSiteInfo, new Exception());
    } else {
      observer.observe(metric, callSiteInfo, message);
    }
  }

}
