package com.torneno.suiteapi.expression;

/**
 * A write that an expression function asks for and that runs only after the evaluation, when
 * the delayed writes of the evaluation are executed.
 */
public interface Writer {

  void execute() throws Exception;
}
