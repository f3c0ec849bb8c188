/*
 * Maps each mode to the DebuggerAction values it permits and answers membership checks against
 * them.
 */
package com.torneno.debugger.action;

import java.util.Arrays;

/**
 * Describes which actions can be -attempted- by the debugger.
 */
public enum DebuggerAllowedActions {
  BREAKPOINT(DebuggerAction.BREAKPOINT),
  STEP(DebuggerAction.STEP),
  /**
   * ALL takes every DebuggerAction constant, so it allows any action.
   */
  ALL(DebuggerAction.values());

  private final DebuggerAction[] debuggerActions;

  DebuggerAllowedActions(DebuggerAction... debuggerActions) {
    this.debuggerActions = debuggerActions;
  }

  /**
   * Linear scan comparing by identity, which is exact for enum constants.
   */
  public boolean allows(DebuggerAction debuggerAction) {
    return Arrays.stream(debuggerActions).anyMatch(action -> action == debuggerAction);
  }
}
