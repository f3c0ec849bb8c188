package com.torneno.suiteapi.process;

/**
 * A variable of a running process.
 */
public class ProcessVariableInstance extends ProcessVariable {

  private static final long serialVersionUID = 1L;
}
