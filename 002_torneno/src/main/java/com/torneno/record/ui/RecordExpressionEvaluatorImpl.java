/*
 * Implements the record expression evaluator over a service context provider and a script engine,
 * both given to the constructor and kept in final fields.
 */
package com.torneno.record.ui;

import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.services.spring.ServiceContextProvider;

public class RecordExpressionEvaluatorImpl implements RecordExpressionEvaluator {
  private final ServiceContextProvider serviceContextProvider;
  private final AppianScriptEngine appianScriptEngine;

  public RecordExpressionEvaluatorImpl(ServiceContextProvider serviceContextProvider, AppianScriptEngine appianScriptEngine) {
    this.serviceContextProvider = serviceContextProvider;
    this.appianScriptEngine = appianScriptEngine;
  }
}
