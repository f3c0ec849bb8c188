/*
 * Unwinds the stack by throwing one shared Error whose stack trace is never filled in.
 */
package com.torneno.core.expr;

public class SaveCompleted extends Error {
  private static final SaveCompleted saveCompleted = new SaveCompleted();

  public static void signal() { throw saveCompleted; }

  @Override
  public synchronized Throwable fillInStackTrace() { return this; }
}
