package com.torneno.core.expr;

/**
 * Callback that acts upon variable assignments.
 */
public interface LetAssignmentHandler {
  /**
   * Only local-variable assignments carry details. The other two callbacks take no arguments.
   */
  void onLocalVariableAssignment(LocalVariableInfo localVariableInfo, Id id);

  void onLoopingFnLocalVariableAssignment();

  void onLoadOrWithVariableAssignment();
}
