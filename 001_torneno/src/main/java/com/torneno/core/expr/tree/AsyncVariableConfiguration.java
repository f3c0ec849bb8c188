package com.torneno.core.expr.tree;

/** Provides configuration options just for the a!asyncVariable() function. */
public interface AsyncVariableConfiguration {
  /** The configuration value for the a!asyncVariable() function feature. */
  boolean isSailAsyncVariableFunctionEnabled();
  /**
   * The internal configuration value that toggles whether the a!asyncVariable() function should
   * behave synchronously inside system rules.
   */
  boolean isSailAsyncVariableFunctionForceSyncBehaviorInternalEnabled();
  /**
   * The designer configuration value that toggles whether the a!asyncVariable() function should
   * behave synchronously outside system rules.
   */
  boolean isSailAsyncVariableFunctionForceSyncBehaviorDesignerEnabled();
  /**
   * The configuration value that toggles whether the a!asyncVariable() function can be used
   * internally (e.g. inside a system rule)
   */
  boolean isSailAsyncVariableFunctionInternallyEnabled();
}
