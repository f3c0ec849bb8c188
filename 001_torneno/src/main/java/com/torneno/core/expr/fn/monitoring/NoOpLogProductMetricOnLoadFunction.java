/*
 * Implements monitoring_logProductMetricOnLoad as a pass-through that takes one to three
 * arguments, named key, metric and result, and returns only the third.
 */
package com.torneno.core.expr.fn.monitoring;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class NoOpLogProductMetricOnLoadFunction extends PublicFunction {

  public static final Id FN_ID = new Id(Domain.SYS, "monitoring_logProductMetricOnLoad");
  private static final String[] KEYWORDS = {"key", "metric", "result"};

  public NoOpLogProductMetricOnLoadFunction() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 3);
    // Defaults to a null value, so one or two arguments, or a null or null-valued result, return
    // null; for example key, metric and 5 return 5.
    Value passThroughResult = Type.NULL.valueOf(null);
    //3rd argument is result, so use this as the return value
    if (value.length > 2 && value[2] != null && !value[2].isNull()) {
      passThroughResult = value[2];
    }
    return passThroughResult;
  }
}
