package com.torneno.object.selector;

import com.torneno.core.expr.AppianScriptContext;

/**
 * What a selection of objects runs in: the context of the evaluation that asks for the objects,
 * with its user and services.
 */
public class SelectContext {
  private final AppianScriptContext context;

  public SelectContext(AppianScriptContext context) {
    this.context = context;
  }

  public AppianScriptContext getContext() {
    return context;
  }
}
