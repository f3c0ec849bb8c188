package com.torneno.debugger.action;

/**
 * The actions on which the debugger may pause an evaluation.
 */
public enum DebuggerAction {
  BREAKPOINT,
  STEP
}
