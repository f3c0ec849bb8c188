package com.torneno.core.expr;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

/**
 * Receives the errors found while going through an expression, so that the caller decides whether
 * the first one ends the work (by rethrowing it) or all of them are collected.
 */
@FunctionalInterface
public interface AppianRuntimeExceptionExceptionHandler {

  void accept(AppianRuntimeException exception);
}
